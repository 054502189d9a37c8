/*
 * Wraps a Retrofit REST client whose endpoint comes from resources, exposing supervisor,
 * subordinate, invite, contact and push-login calls. Every request carries the session token and
 * email captured by init or initWithNoUser. One of those must run before any call, and again after
 * the session changes, or the values stay null or stale. The supervisor chat id and name set by
 * init feed getSupervisorDetails, createSupervisor and inviteAdult; initWithNoUser leaves them as
 * they were. Calls taking a Callback return at once and deliver results asynchronously.
 */
package com.drabeza.playkids.talk.helper;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.manager.KiwiManager;
import com.drabeza.playkids.talk.quiver.contacts.api.QVRContactAPIInterface;
import com.drabeza.playkids.talk.quiver.contacts.api.QVRContactAddUpdateParams;
import com.drabeza.playkids.talk.quiver.contacts.api.QVRContactListResponse;
import com.drabeza.playkids.talk.quiver.invite.api.QVRInviteAPIInterface;
import com.drabeza.playkids.talk.quiver.invite.api.QVRInviteRegisterAcceptParams;
import com.drabeza.playkids.talk.quiver.push_moderation.api.QVRPushModerationAPIInterface;
import com.drabeza.playkids.talk.quiver.push_moderation.api.QVRPushModerationLoginParams;
import com.drabeza.playkids.talk.quiver.subordinates.QVRSubordinateModel;
import com.drabeza.playkids.talk.quiver.subordinates.QVRSubordinateModelSerializer;
import com.drabeza.playkids.talk.quiver.subordinates.api.QVRCreateSubordinateResponse;
import com.drabeza.playkids.talk.quiver.subordinates.api.QVRSubordinateAPIInterface;
import com.drabeza.playkids.talk.quiver.supervisor.QVRSupervisorModel;
import com.drabeza.playkids.talk.quiver.supervisor.QVRSupervisorModelSerializer;
import com.drabeza.playkids.talk.quiver.supervisor.api.QVRSupervisorAPIInterface;

import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

public class PKTQuiverHelper {

	private final String LOG_TAG = PKTQuiverHelper.class.getSimpleName();

	/**
	 * Shared instance created by getInstance. The constructor is also public, so extra instances
	 * can be built, and they do not share init state with this one.
	 */
	private static PKTQuiverHelper instance = null;
	Context mContext;
	QVRSupervisorAPIInterface mSupervisorApi;
	QVRSubordinateAPIInterface mSubordinateApi;
	QVRInviteAPIInterface mInviteApi;
	QVRContactAPIInterface mContactApi;
	QVRPushModerationAPIInterface mPushApi;
	String mKiwiToken;
	String mKiwiEmail;
	String mApplicationId;
	private String mSupervisorChatUserId;
	private String mSupervisorName;
	public String base_url;


	/**
	 * Builds one Gson with the custom supervisor and subordinate serializers and one RestAdapter
	 * with logging off. All five API proxies are created from that adapter, so they share the
	 * endpoint and converter. The application id is read once here and later sent with supervisor
	 * creation and invites.
	 */
	public PKTQuiverHelper(Context context) {
		mContext = context;
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(QVRSupervisorModel.class, new QVRSupervisorModelSerializer());
		gsonBuilder.registerTypeAdapter(QVRSubordinateModel.class, new QVRSubordinateModelSerializer());
		Gson gson = gsonBuilder.create();
		base_url = mContext.getResources().getString(R.string.quiver_server_url);
		RestAdapter restAdapter = new RestAdapter.Builder()
				.setLogLevel(RestAdapter.LogLevel.NONE)
				.setConverter(new GsonConverter(gson))
				.setEndpoint(base_url)
				.build();
		mSupervisorApi = restAdapter.create(QVRSupervisorAPIInterface.class);
		mSubordinateApi = restAdapter.create(QVRSubordinateAPIInterface.class);
		mInviteApi = restAdapter.create(QVRInviteAPIInterface.class);
		mContactApi = restAdapter.create(QVRContactAPIInterface.class);
		mPushApi = restAdapter.create(QVRPushModerationAPIInterface.class);
		mApplicationId = context.getResources().getString(R.string.potsdam_application_id);
	}

	/**
	 * The context passed on the first call is kept for the life of the instance, and contexts
	 * given on later calls are ignored.
	 */
	public static PKTQuiverHelper getInstance(Context context) {
		if (instance == null) {
			instance = new PKTQuiverHelper(context);
		}
		return instance;
	}

	/**
	 * Token and email are read from KiwiManager at this moment and stored. Every later request
	 * uses them until init runs again.
	 */
	public void init(String supervisorUserId, String supervisorName) throws Exception {
		mSupervisorChatUserId = supervisorUserId;
		mSupervisorName = supervisorName;
		mKiwiToken = KiwiManager.getInstance().getSessionToken();
		mKiwiEmail = KiwiManager.getInstance().getKiwiEmail();
	}

	public void initWithNoUser() throws Exception {
		mKiwiToken = KiwiManager.getInstance().getSessionToken();
		mKiwiEmail = KiwiManager.getInstance().getKiwiEmail();
	}

	/**
	 * Obter detalhes de um determinado supervisor
	 * @param callback
	 */
	public void getSupervisorDetails(Callback<QVRSupervisorModel> callback) {
		// Looks up the supervisor by the chat user id stored by init.
		mSupervisorApi.getSupervisorDetails(mKiwiToken, mKiwiEmail, mSupervisorChatUserId, callback);
	}
	
	/**
	 * Cria uma conta de supervisor no Quiver
	 * @param callback
	 */
	public void createSupervisor(Callback<Void> callback) {
		// Builds the model from the application id, chat user id, name and email captured earlier,
		// with true as its last argument. Before init, the null fields reach the server as nulls.
		QVRSupervisorModel supervisor = new QVRSupervisorModel(mApplicationId, mSupervisorChatUserId, mSupervisorName, mKiwiEmail, true);
		mSupervisorApi.createSupervisor(mKiwiToken,mKiwiEmail, supervisor, callback);
	}

	/**
	 * Atulizar informações de um supervisor
	 * @param supervisor
	 * @param supervisorId
	 * @param callback
	 */
	public void updateSupervisor(QVRSupervisorModel supervisor, String supervisorId, Callback<Void> callback) {
		// Sets the flag on the caller's own model, so reusing that object later still carries
		// false.
		supervisor.creationModel = false;
		mSupervisorApi.updateSupervisorDetails(mKiwiToken, mKiwiEmail, supervisorId, supervisor, callback);
	}
	
	/**
	 * Verefica se o supervisor está cadastrado
	 * @param callback
	 */
	public void findSupervisor(Callback<QVRSupervisorModel> callback) {
		// Passes the signed-in email both to authenticate and as the lookup key, so it finds the
		// current account.
		mSupervisorApi.findSupervisor(mKiwiToken, mKiwiEmail, mKiwiEmail, callback);
	}

	/**
	 * Verefica se o supervisor está cadastrado
	 * @param email
	 * @param callback
	 */
	public void findSupervisorByMail(String email, Callback<QVRSupervisorModel> callback) {
		// Same endpoint as findSupervisor, but it looks up another address while still
		// authenticating as the signed-in email.
		mSupervisorApi.findSupervisor(mKiwiToken, mKiwiEmail, email, callback);
	}
	
	/**
	 * Cria um subordinado no Quiver
	 * @param supervisorId
	 * @param subordinate conta que será adicionada
	 * @param callback
	 */
	public void createSubordinate(String supervisorId, QVRSubordinateModel subordinate, Callback<QVRCreateSubordinateResponse> callback) {
		mSubordinateApi.createSubordinate(mKiwiToken, mKiwiEmail, supervisorId, subordinate, callback);
	}

	/**
	 * Adicionar uma lista de subordinados
	 * @param supervisorId
	 * @param subordinates
	 * @param callback
	 */
	public void createSubordinatesInBatch(String supervisorId, List<QVRSubordinateModel> subordinates, Callback<List<QVRCreateSubordinateResponse>> callback) {
		mSubordinateApi.createSubordinatesInBatch(mKiwiToken, mKiwiEmail, supervisorId, subordinates, callback);
	}

	/**
	 * Atualizar uma lista de subordinados
	 * @param supervisorId
	 * @param subordinates
	 * @param callback
	 */
	public void updateSubordinatesInBatch(String supervisorId, List<QVRSubordinateModel> subordinates, Callback<Void> callback) {
		mSubordinateApi.updateSubordinatesInBatch(mKiwiToken, mKiwiEmail, supervisorId, subordinates, callback);
	}

	/**
	 * Deleta um subordinado
	 * @param supervisorId
	 * @param subordinateId
	 * @param callback
	 */
	public void deleteSubordinate(String supervisorId, String subordinateId, Callback<Void> callback) {
		mSubordinateApi.deleteSubordinate(mKiwiToken, mKiwiEmail, supervisorId, subordinateId, callback);
	}

	/**
	 * Deleta sicrono
	 * @param supervisorId
	 * @param subordinateId
	 */
	public void deleteSubordinate(String supervisorId, String subordinateId) {
		// With no callback, Retrofit runs this on the calling thread, blocking it, and reports
		// failure by throwing. Any response is discarded. On Android this must run off the main
		// thread.
		mSubordinateApi.deleteSubordinate(mKiwiToken, mKiwiEmail, supervisorId, subordinateId);
	}

	/**
	 * Deleta uma lista de subordinados
	 * @param supervisorId
	 * @param subordinates
	 * @param callback
	 */
	public void deleteSubordinatesInBatch(String supervisorId, List<String> subordinates, Callback<Void> callback) {
		mSubordinateApi.deleteSubordinatesInBatch(mKiwiToken, mKiwiEmail, supervisorId, subordinates, callback);
	}

	/**
	 * Pedir acesso para acessar as informações
	 * @param email
	 * @param callback
	 */
	public void inviteAdult(String email, Callback<Void> callback) {
		QVRInviteRegisterAcceptParams inviteRequest = new QVRInviteRegisterAcceptParams();
		inviteRequest.application_id = mApplicationId;
		inviteRequest.email = email;
		// The requester is the supervisor chat id from init, so an invite sent before init carries
		// a null requester.
		inviteRequest.requester_graph_id = mSupervisorChatUserId;
		mInviteApi.registerInvite(mKiwiToken, mKiwiEmail, inviteRequest, callback);
	}

	/**
	 * Obter a lista de contatos adicionados
	 * 
	 * @param userId
	 * @param callback
	 */
	public void getContacts(String userId, Callback<QVRContactListResponse> callback) {
		mContactApi.getContacts(mKiwiToken, mKiwiEmail, userId, callback);
	}

	/**
	 * Aceita/recusa um contato
	 * 
	 * @param receiver_graph_id
	 * @param requester_graph_id
	 * @param status
	 * @param callback
	 */
	public void updateContactsStatus(String receiver_graph_id, String requester_graph_id, String status, Callback<Void> callback) {
		// Uses the same parameter object as createInvitedContact, but also sets the status string.
		QVRContactAddUpdateParams params = new QVRContactAddUpdateParams();
		params.receiver_graph_id = receiver_graph_id;
		params.requester_graph_id = requester_graph_id;
		params.status = status;
		mContactApi.updateContactStatus(mKiwiToken, mKiwiEmail, params, callback);
	}

	/**
	 * Obter a lista de contatos adicionados e lista de subordinados
	 * @param graphId
	 * @param callback
	 */
	public void getContactsAndSubordinates(String graphId, Callback<QVRContactListResponse> callback) {
		mContactApi.getContactsAndSubordinates(mKiwiToken, mKiwiEmail, graphId, callback);
	}

	/**
	 * Adicionar um contato
	 * 
	 * @param receiver_graph_id
	 * @param requester_graph_id
	 * @param callback
	 */
	public void createInvitedContact(String receiver_graph_id, String requester_graph_id, Callback<Void> callback) {
		QVRContactAddUpdateParams params = new QVRContactAddUpdateParams();
		params.receiver_graph_id = receiver_graph_id;
		params.requester_graph_id = requester_graph_id;
		mContactApi.addContact(mKiwiToken, mKiwiEmail, params, callback);
	}

	/**
	 * Deleta um contato
	 * @param receiver_graph_id
	 * @param requester_graph_id
	 * @param callback
	 */
	public void deleteContact(String receiver_graph_id, String requester_graph_id, Callback<Void> callback) {
		// Unlike updateContactsStatus, this uses the overload that takes the two ids directly,
		// passing the requester first and the receiver second.
		mContactApi.updateContactStatus(mKiwiToken, mKiwiEmail, requester_graph_id, receiver_graph_id, callback);
	}

	public void notifyLogin(String user_id, String graph_id, String install_id, Callback<Void> callback) {
		// Only exceptions thrown while building or dispatching the request are caught and printed
		// here; network and server failures still arrive through the callback's failure method.
		try {
			QVRPushModerationLoginParams push = new QVRPushModerationLoginParams();
			push.graph_id = graph_id;
			push.install_id = install_id;
			push.user_id = user_id;
			mPushApi.notifyLogin(mKiwiToken, mKiwiEmail, push, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
