/*
 * Builds and sends a POST with OkHttp. create starts a multipart form body, setUrl, addField and
 * addFile chain onto it, and execute2 builds the request and runs it synchronously on the calling
 * thread. Each instance holds its own OkHttpClient, and the url must be set before execute2.
 */
package com.obtanor.android.mobilebiz.core;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;

public class UploadRequestBuilder {

	private OkHttpClient client = new OkHttpClient();
	
    private FormBody.Builder formBuilder;
    private MultipartBody.Builder bodyBuilder;
    private String url;
	
    private UploadRequestBuilder() {
        
    }
    
    /** Factory method **/
    public static UploadRequestBuilder create(){
    	
    	UploadRequestBuilder builder = new UploadRequestBuilder();
    	
    	builder.bodyBuilder = new MultipartBody.Builder();
    	// FORM makes the body multipart/form-data, so text fields and file parts travel together
    	// in one request.
    	builder.bodyBuilder.setType(MultipartBody.FORM);
    	
    	return builder;
    }
    
    public UploadRequestBuilder setUrl(String url){
    	this.url = url;
    	return this;
    }
    
    public UploadRequestBuilder addField(String key, String value){
    	
    	if(bodyBuilder != null){
    		
    		bodyBuilder.addFormDataPart(key, value);
    	}
    	
    	if(formBuilder != null){
    	    
    		formBuilder.add(key, value);
    	}
    	return this;
    }

    public UploadRequestBuilder addFile(String key, File file){
    	
    	if(bodyBuilder != null){
    		
    		// Every file part is labelled image/jpeg whatever its contents. The file is read when
    		// the body is written, so it must still exist when execute2 runs.
    		bodyBuilder.addFormDataPart(key, file.getName(), RequestBody.create(file, MediaType.get("image/jpeg")));
    	}
    	
    	return this;
    }

    public Response execute2() throws IOException {

    	MultipartBody bodyParts = null;
    	FormBody body = null;
    	
    	if(bodyBuilder == null){
    		body = formBuilder.build();
    	}
    	else {
    		bodyParts = bodyBuilder.build();
    	}
    	
    	Request.Builder reqBuilder = new Request.Builder();
    	reqBuilder.url(url);
    	if(bodyParts != null){
    		reqBuilder.post(bodyParts);
    	}
    	else {
    		reqBuilder.post(body);
    	}
    	Request request = reqBuilder.build();
    	
    	// execute blocks until the response arrives and throws IOException on network failure; the
    	// caller must close the returned Response.
    	return client.newCall(request).execute();
    }
    
}
