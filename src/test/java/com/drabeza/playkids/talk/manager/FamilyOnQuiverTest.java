package com.drabeza.playkids.talk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.drabeza.android.potsdam.ChatTestHelper;
import com.drabeza.android.potsdam.bean.User;
import com.drabeza.android.potsdam.mqtt.MqttServiceHost;
import com.drabeza.chat.server.ChatServer;
import com.drabeza.playkids.talk.helper.PKTQuiverHelper;
import com.drabeza.playkids.talk.model.PKTUser;
import com.drabeza.playkids.talk.model.PKTUserUpload;
import com.drabeza.playkids.talk.quiver.contacts.QVRContactModel;
import com.drabeza.playkids.talk.quiver.contacts.api.QVRContactListResponse;
import com.drabeza.playkids.talk.quiver.supervisor.QVRSupervisorModel;
import com.drabeza.playkids.talk.stubs.QuiverServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The family on the Quiver stand-in through PKTContactManager and PKTQuiverHelper, for a parent
 * signed up on Kiwi and the chat server: the supervisor, children, an invited adult and contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyOnQuiverTest {

    private QuiverServer quiver;
    private Application application;
    private User mum;

    /** What a Retrofit call answered: the body, or the error. */
    static class Answer<T> implements Callback<T> {
        volatile boolean done;
        volatile T body;
        volatile RetrofitError error;

        @Override
        public void success(T result, Response response) {
            body = result;
            done = true;
        }

        @Override
        public void failure(RetrofitError e) {
            error = e;
            done = true;
        }

        Answer<T> await() throws Exception {
            ChatTestHelper.await(() -> done);
            return this;
        }
    }

    /** What a PKTContactManager call answered. */
    static class Result {
        volatile Object result;
        volatile Exception error;
        volatile boolean done;

        void finish(Object value, Exception exception) {
            result = value;
            error = exception;
            done = true;
        }

        public void failed(Exception exception) {
            finish(null, exception);
        }

        Result await() throws Exception {
            ChatTestHelper.await(() -> done);
            return this;
        }
    }

    static class Outcome extends Result implements PKTContactManager.CreateSubordinatesListCallback,
            PKTContactManager.UpdateUserCallback, PKTContactManager.CreateSubordinateCallback {
        public void success(List<PKTUser> users) { finish(users, null); }
        public void success(PKTUser user) { finish(user, null); }
    }

    static class Update extends Result implements PKTContactManager.UpdateSubordinateListCallBack {
        public void success() { finish(Boolean.TRUE, null); }
    }

    static class Deletion extends Result implements PKTContactManager.DeleteSubordinateCallBack {
        public void success(List<String> ids) { finish(ids, null); }
    }

    @Before
    public void setUp() throws Exception {
        quiver = new QuiverServer();
        quiver.start();
        ChatServer.start();
        application = RuntimeEnvironment.getApplication();
        MqttServiceHost.bind(application);
        ChatManagerTest.kiwiSession(application, "mum@family.com");
        mum = ChatManagerTest.signUp("Mum");
    }

    @After
    public void tearDown() {
        quiver.stop();
    }

    @AfterClass
    public static void stopServer() {
        ChatServer.stop();
    }

    private static PKTContactManager.AvatarUrls avatar(String name) {
        return PKTContactManager.getInstance().new AvatarUrls("/local/" + name, "http://127.0.0.1:8182/pkt-avatars/" + name);
    }

    private QVRContactModel onlyContact(PKTQuiverHelper helper, String graphId) throws Exception {
        Answer<QVRContactListResponse> contacts = new Answer<>();
        helper.getContactsAndSubordinates(graphId, contacts);
        List<QVRContactModel> list = contacts.await().body.contacts;
        // the first entry is the caller's own family
        assertEquals(graphId, list.get(0).graph_id);
        return list.size() < 2 ? null : list.get(1);
    }

    @Test
    public void parentBuildsTheFamilyAndConnectsWithAnotherParent() throws Exception {
        PKTContactManager family = PKTContactManager.getInstance();
        Outcome updated = new Outcome();
        family.updateUser(mum.userId(), "Ana", "Mum", "mum@family.com", avatar("mum").getRemoteURL(), "push-1", updated).join();
        assertEquals("Mum", ((PKTUser) updated.await().result).getNickname());

        PKTQuiverHelper helper = new PKTQuiverHelper(application);
        helper.initWithNoUser();
        Answer<QVRSupervisorModel> found = new Answer<>();
        helper.findSupervisor(found);
        assertEquals(mum.userId(), found.await().body.graph_id);
        assertEquals("Mum", found.body.name);

        Outcome children = new Outcome();
        family.createSubordinatesWithParent(mum.userId(), "Ana", Arrays.asList(avatar("bia"), avatar("caio")),
                Arrays.asList("Bia", "Caio"), children);
        @SuppressWarnings("unchecked")
        List<PKTUser> kids = (List<PKTUser>) children.await().result;
        assertEquals(2, kids.size());
        Deletion deleted = new Deletion();
        family.deleteSubordinatesInBatch(mum.userId(), "Ana", Collections.singletonList(kids.get(0).id()), deleted);
        assertEquals(Collections.singletonList(kids.get(0).id()), deleted.await().result);
        Outcome added = new Outcome();
        family.createSubordinateWithParent(mum.userId(), "Ana", avatar("duda"), "Duda", added);
        assertEquals("Duda", ((PKTUser) added.await().result).getNickname());
        PKTUserUpload caio = new PKTUserUpload();
        caio.setUserId(kids.get(1).id());
        caio.setNickname("Caio C.");
        caio.setRemoteAvatarUrl(avatar("caio2").getRemoteURL());
        Update renamed = new Update();
        family.updateSubordinates(mum.userId(), "Ana", Collections.singletonList(caio), null, renamed).join();
        assertEquals(Boolean.TRUE, renamed.await().result);

        // the other parent is invited before having an account, then signs up
        helper.init(mum.userId(), "Mum");
        Answer<Void> invited = new Answer<>();
        helper.inviteAdult("dad@family.com", invited);
        assertTrue(invited.await().error == null);
        KiwiManager.getInstance().setKiwiEmail("dad@family.com");
        PKTQuiverHelper dad = new PKTQuiverHelper(application);
        dad.init("dad-graph", "Dad");
        Answer<Void> created = new Answer<>();
        dad.createSupervisor(created);
        assertTrue(created.await().error == null);

        QVRContactModel invite = onlyContact(dad, "dad-graph");
        assertEquals(mum.userId(), invite.graph_id);
        assertEquals("pending", invite.status);
        assertTrue(invite.requester);
        assertEquals(Arrays.asList("Caio C.", "Duda"), Arrays.asList(invite.subordinates.get(0).name, invite.subordinates.get(1).name));
        Answer<Void> accepted = new Answer<>();
        dad.updateContactsStatus("dad-graph", mum.userId(), "connected", accepted);
        accepted.await();
        assertEquals("connected", onlyContact(helper, mum.userId()).status);

        Answer<Void> login = new Answer<>();
        dad.notifyLogin("dad-user", "dad-graph", "dad-install", login);
        login.await();
        assertEquals("dad-install", quiver.loginOf("dad-graph"));

        Answer<Void> removed = new Answer<>();
        helper.deleteContact(mum.userId(), "dad-graph", removed);
        removed.await();
        assertEquals(null, onlyContact(helper, mum.userId()));
    }

    @Test
    public void quiverErrorsReachTheCallers() throws Exception {
        PKTQuiverHelper helper = new PKTQuiverHelper(application);
        helper.initWithNoUser();
        // no supervisor for this email yet: the login screen reads 493 as "not in the graph"
        Answer<QVRSupervisorModel> missing = new Answer<>();
        helper.findSupervisor(missing);
        assertEquals(QuiverServer.NOT_A_GRAPH_USER, missing.await().error.getResponse().getStatus());

        Outcome mismatch = new Outcome();
        PKTContactManager.getInstance().createSubordinatesWithParent(mum.userId(), "Ana",
                Collections.singletonList(avatar("bia")), Arrays.asList("Bia", "Caio"), mismatch);
        assertTrue(mismatch.done);
        assertNotNull(mismatch.error);

        Deletion unknownChild = new Deletion();
        PKTContactManager.getInstance().deleteSubordinatesInBatch(mum.userId(), "Ana", Collections.singletonList("nobody"), unknownChild);
        assertNotNull(unknownChild.await().error);

        Outcome noUser = new Outcome();
        assertEquals(null, PKTContactManager.getInstance().updateUser("", "Ana", "Mum", "mum@family.com", null, null, noUser));
        assertNotNull(noUser.error);

        // without a Kiwi session the calls carry no token and the server refuses them
        KiwiManager.getInstance().logOut(false);
        helper.initWithNoUser();
        Answer<QVRSupervisorModel> refused = new Answer<>();
        helper.findSupervisor(refused);
        assertEquals(401, refused.await().error.getResponse().getStatus());
        assertFalse(refused.body != null);
    }
}
