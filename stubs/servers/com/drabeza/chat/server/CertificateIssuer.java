package com.drabeza.chat.server;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.openssl.jcajce.JcaPEMWriter;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.util.io.pem.PemReader;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Date;

/**
 * Part of the chat server stand-in: a certificate authority of its own (made at start) that signs
 * the clients' CSRs into client certificates, handed back as base64 of their PEM, as the chat
 * library expects them.
 */
final class CertificateIssuer {

    private static final long YEAR = 365L * 24 * 60 * 60 * 1000;

    private final KeyPair mKeys;
    private final X500Name mName = new X500Name("CN=Local chat server CA");
    private long mSerial = 1;

    CertificateIssuer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        mKeys = generator.generateKeyPair();
    }

    synchronized String issue(String csrBase64) throws Exception {
        String pem = new String(Base64.getMimeDecoder().decode(csrBase64), StandardCharsets.UTF_8);
        PemReader reader = new PemReader(new StringReader(pem));
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(reader.readPemObject().getContent());
        reader.close();
        Date now = new Date();
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(mKeys.getPrivate());
        X509CertificateHolder certificate = new X509v3CertificateBuilder(mName, BigInteger.valueOf(++mSerial),
                now, new Date(now.getTime() + YEAR), csr.getSubject(), csr.getSubjectPublicKeyInfo()).build(signer);
        StringWriter out = new StringWriter();
        JcaPEMWriter writer = new JcaPEMWriter(out);
        writer.writeObject(certificate);
        writer.close();
        return Base64.getEncoder().encodeToString(out.toString().getBytes(StandardCharsets.UTF_8));
    }
}
