/*
 * Encrypts and decrypts files and streams with AES-256 through JNCryptor, building every key the
 * same way: the caller's password, a hyphen, then a fixed identifier. Encryption writes ciphertext
 * to a new temp file and decryption writes plaintext to a new media file, and each returns the new
 * file's absolute path. A file encrypted here decrypts only with the same password and identifier.
 */
package com.drabeza.playkids.talk.helper;

import android.util.Log;

import com.drabeza.playkids.talk.utils.PKTFileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URI;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.cryptonode.jncryptor.AES256JNCryptor;

public class PKTEncryptionHelper {
	
	//Appended to every password to build the encryption key
	private static final String versionIdentifier = "YOUR_VERSION_IDENTIFIER";
	
	/**
	 * Prefix given to every output file created by the encrypt and decrypt methods.
	 */
	private static final String filePrefix = "PKT";
	
	public static String encryptAvatarForUserUnderIdentifier(String imageURL, String key) throws Exception{
		
		return encryptFileUsingPassword(imageURL, key );
		
	}
	
	public static URI decryptAvatarForUserUnderIdentifier(String imageURL, String key) throws Exception{
		
		URI result = null;
		return result;
		
	}
	
	/**
	 * Reads the whole file at path data into memory, so large files cost their full size in heap.
	 * Errors from reading, encrypting or creating the output file propagate to the caller.
	 */
	public static String encryptFileUsingPassword(String data, String password ) throws Exception {  
		String endcriptionKey = password + "-" + versionIdentifier;
		File outputFile = null;
		byte[] outBytes = null;
		File inFile = null;
		try{
			inFile = new File(data);
		}catch(Exception e){
			throw new FileNotFoundException("File not found to encrypt");
		}
		byte[] clear = FileUtils.readFileToByteArray(inFile);
		AES256JNCryptor enc = new AES256JNCryptor();  
		outBytes = enc.encryptData(clear, endcriptionKey.toCharArray());
		try{
			outputFile = PKTFileUtils.tempFileWithPrefix(filePrefix, "");
			Log.i("CRYPTO", outputFile.getAbsolutePath());
		}catch(Exception e){
			throw e;
		}
		FileUtils.writeByteArrayToFile(outputFile, outBytes);	
		
		return outputFile.getAbsolutePath();
	}  
	
	/**
	 * Mirrors encryptFileUsingPassword. decryptData throws if the password or identifier differs
	 * from the one used to encrypt, and the output goes to a media file rather than a temp file.
	 */
	public static String decryptFileUsingPassword(String data, String password ) throws Exception {
		String endcriptionKey = password + "-" + versionIdentifier;
		File outputFile = null;
		byte[] outBytes = null;
		File inFile = null;
		try{
			inFile = new File(data);
		}catch(Exception e){
			throw new FileNotFoundException("File not found to encrypt");
		}
		byte[] clear = FileUtils.readFileToByteArray(inFile);
		AES256JNCryptor enc = new AES256JNCryptor();  
		outBytes = enc.decryptData(clear, endcriptionKey.toCharArray());
		try{
			outputFile = PKTFileUtils.mediaFileWithPrefix(filePrefix, "");
		}catch(Exception e){
			throw e;
		}
		FileUtils.writeByteArrayToFile(outputFile, outBytes);	
		
		return outputFile.getAbsolutePath();
	}  
	
	/**
	 * Reads the stream to its end and decrypts in memory, returning the bytes without writing a
	 * file. The stream is left open for the caller to close.
	 */
	public static byte[] decryptStreamUsingPassword(InputStream stream,String password) throws Exception{
		String endcriptionKey = password + "-" + versionIdentifier;
		byte[] out = null;
		AES256JNCryptor enc = new AES256JNCryptor();
		byte[] data = IOUtils.toByteArray(stream);
		out = enc.decryptData(data, endcriptionKey.toCharArray());
		return out;
	}
	
}
