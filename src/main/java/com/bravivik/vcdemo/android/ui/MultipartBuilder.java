/*
 * Builds the strict multipart form body for ApiClient. A random boundary is made when the object
 * is created and the entity is built with it. addImage and addAttribute then append parts in call
 * order and return this for chaining. ApiClient reads the same boundary for its header and adds
 * its credential parts to this same entity.
 */
package com.bravivik.vcdemo.android.ui;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Random;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class MultipartBuilder {
    private MultipartEntity  entity = null;
    /**
     * Field initializers run before the constructor body, so the boundary already exists when the
     * constructor creates the entity.
     */
    private String           boundary = generateBoundary();
    
    
    public MultipartBuilder() {
        this.entity
            = new MultipartEntity(HttpMultipartMode.STRICT, boundary, 
                Charset.forName("UTF-8"));
    }
    
    private String generateBoundary(
    ) {
        StringBuilder buf = new StringBuilder();
        Random rand = new Random();
        final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_";
        // 32 characters, each drawn from the 63 in CHARS, so each builder gets its own boundary.
        for (int i = 0; i < 32; ++i) {
            buf.append(CHARS.charAt(rand.nextInt(CHARS.length())));
        }
        return buf.toString();
    }
    
    
    public MultipartEntity getEntity(
    ) {
        return entity;
    }
    
    public String getBoundary(
    ) {
        return boundary;
    }
    
    
    public MultipartBuilder addAttribute(
        String attribute
    ) {
        addTextPart("attribute", attribute);
        return this;
    }
    
    
    public MultipartBuilder addImage(
        File image
    ) {
        entity.addPart("img", new FileBody(image));
        
        return this;
    }
    
    
    private void addTextPart(
        String key,
        String string
    ) {
        try {
            entity.addPart(key, new StringBody(string, Charset.forName("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    
}
