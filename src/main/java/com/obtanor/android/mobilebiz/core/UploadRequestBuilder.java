package com.obtanor.android.mobilebiz.core;

import f.a0;
import f.b0;
import f.p;
import f.u;
import f.v;
import f.w;
import f.z;

import java.io.File;
import java.io.IOException;

/**
 * Builds and runs one upload request; create() is the only way to get an instance.
 */
public class UploadRequestBuilder {

	/**
	 * Each builder owns its own client instance.
	 */
	private w client = new w();
	
    private p.a_2 formBuilder;
    private v.a_2 bodyBuilder;
    private String url;
	
    private UploadRequestBuilder() {
        
    }
    
    /** Factory method **/
    public static UploadRequestBuilder create(){
    	
    	UploadRequestBuilder builder = new UploadRequestBuilder();
    	
    	// create() always sets bodyBuilder, so fields and files from a created builder always go
    	// into it.
    	builder.bodyBuilder = new v.a_2();
    	builder.bodyBuilder.a(v.f_3);
    	
    	return builder;
    }
    
    public UploadRequestBuilder setUrl(String url){
    	this.url = url;
    	return this;
    }
    
    public UploadRequestBuilder addField(String key, String value){
    	
    	if(bodyBuilder != null){
    		
    		bodyBuilder.a(key, value);
    	}
    	
    	if(formBuilder != null){
    	    
    		formBuilder.a(key, value);
    	}
    	return this;
    }

    public UploadRequestBuilder addFile(String key, File file){
    	
    	if(bodyBuilder != null){
    		
    		// Every file is sent with the type "image/jpeg", whatever it contains.
    		bodyBuilder.a(key, file.getName(), a0.a(u.a("image/jpeg"), file));
    	}
    	
    	return this;
    }

    /**
     * setUrl must be called before this; the url is passed to the request builder as it stands.
     * I/O failures surface as IOException.
     */
    public b0 execute2() throws IOException {

    	v bodyParts = null;
    	p body = null;
    	
    	if(bodyBuilder == null){
    		body = formBuilder.a();
    	}
    	else {
    		bodyParts = bodyBuilder.a();
    	}
    	
    	z.a_2 reqBuilder = new z.a_2();
    	reqBuilder.b(url);
    	if(bodyParts != null){
    		reqBuilder.a(bodyParts);
    	}
    	else {
    		reqBuilder.a(body);
    	}
    	z request = reqBuilder.a();
    	
    	return client.a(request).execute();
    }
    
}
