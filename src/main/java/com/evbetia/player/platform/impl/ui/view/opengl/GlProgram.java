/*
 * Builds a GLES 2.0 shader program from optional vertex and fragment shader sources. It compiles
 * the sources, attaches them, binds the requested attribute locations, links, and then checks the
 * link status. Every failing GL step throws a GlException, and createProgram answers any failure
 * by calling delete. delete frees the shaders and the program and resets their handles to 0, so
 * the object can be built again. glLoadShader is static and deletes its own shader when compiling
 * fails. All calls need a thread with a current GL context.
 */
package com.evbetia.player.platform.impl.ui.view.opengl;

import android.opengl.GLES20;

public class GlProgram {
	public int defaultVertexShader = 0;
	public int defaultFragmentShader = 0;
	public int program = 0;
	
	public GLAttribLocation[] attributeVariables;
	
	public void createProgram() throws GlException {
		createProgram(null, null, null);
	}
	public void createProgram(String defaultVertexShaderSrc, String defaultFragmentShaderSrc, GLAttribLocation[] bindAttributeVariables) throws GlException {
		int glError = 0;

		// glGetError returns and clears a pending error, so this check makes sure every later
		// error belongs to this call.
		if ((glError = GLES20.glGetError()) != GLES20.GL_NO_ERROR) { 
			GlException.throwGlError("createProgram: previous error was not cleaned ", glError); 
		}
		// A non-zero handle means an earlier build succeeded; delete sets it back to 0 and allows
		// a rebuild.
		if (program != 0) {
			throw new GlException("progam already created");
		}
		// The array is stored before linking because linkProgram reads the field; delete sets it
		// to null again on failure.
		attributeVariables = bindAttributeVariables;
		try {
			if (defaultVertexShaderSrc != null) {
				defaultVertexShader = loadShader(
						GLES20.GL_VERTEX_SHADER, defaultVertexShaderSrc);
			}
			
			if (defaultFragmentShaderSrc != null) {
				defaultFragmentShader = loadShader(
						GLES20.GL_FRAGMENT_SHADER, defaultFragmentShaderSrc);
			}
			linkProgram();
		} 
		catch (GlException ex) {
			// This frees whatever handles were created before the failure; a failed vertex
			// compile, for example, leaves nothing allocated.
			delete();
			throw ex;
		}
	}
	
	public final void linkProgram() throws GlException {
		int glError = 0;
		
		// Each call creates a fresh program and overwrites the stored handle.
		program = GLES20.glCreateProgram();
		if (program == 0) {
			GlException.throwGlError("error creating program");
		}
		
		if (defaultVertexShader != 0) {
			GLES20.glAttachShader(program, defaultVertexShader);
			if ((glError = GLES20.glGetError()) != GLES20.GL_NO_ERROR) { 
				GlException.throwGlError("error attaching vertex shader", glError); 
			}
		}
		if (defaultFragmentShader != 0) {
			GLES20.glAttachShader(program, defaultFragmentShader);
			if ((glError = GLES20.glGetError()) != GLES20.GL_NO_ERROR) { 
				GlException.throwGlError("error attaching fragment shader", glError); 
			}
		}

		if (attributeVariables != null) {
			for (GLAttribLocation attribute : attributeVariables) {
				// Locations bound here take effect only at the next glLinkProgram, so binding must
				// come before the link below.
				GLES20.glBindAttribLocation(program, attribute.index, attribute.name);
				if ((glError = GLES20.glGetError()) != GLES20.GL_NO_ERROR) { 
					GlException.throwGlError("error binding " + attribute.name 
							+ "->" + attribute.index, glError); 
				}
			}
		}
		
		GLES20.glLinkProgram(program);
		if ((glError = GLES20.glGetError()) != GLES20.GL_NO_ERROR) { 
			GlException.throwGlError("error linking program", glError); 
		}

		// A one-element array serves as the out-parameter that GL fills with the status.
		int[] linked = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
		if ((glError = GLES20.glGetError()) != GLES20.GL_NO_ERROR) { 
			GlException.throwGlError("error getting link status", glError); 
		}
		// A failed link raises no GL error; only the link status reveals it.
		if (linked[0] == 0) {
			GlException.throwGlError("linking has failed"); 
		}
	}
	
	public int getVertexShader() {
		return defaultVertexShader;
	}
	public int getFragmentShader() {
		return defaultFragmentShader;
	}
	public int getProgram() {
		return program;
	}
	
	public GLAttribLocation[] getAttributeVariables() {
		return attributeVariables;
	}

	/**
	 * Each handle is checked for 0, so delete is a no-op on repeat and works after a partial
	 * build.
	 */
	public void delete() {
		if (defaultVertexShader != 0) {
			GLES20.glDeleteShader(defaultVertexShader);
			defaultVertexShader = 0;
		}
		if (defaultFragmentShader != 0) {
			GLES20.glDeleteShader(defaultFragmentShader);
			defaultFragmentShader = 0;
		}
	    if (program != 0) {
	        GLES20.glDeleteProgram(program);
	        program = 0;
	    }
	    attributeVariables = null;
	}
	
	/**
	 * This instance method delegates to the static loader.
	 */
	public int loadShader(int type, String shaderSource) throws GlException {
		return glLoadShader(type, shaderSource);
	}	
	
    public static int  glLoadShader(int shaderType, String source) throws GlException {
        int shader = 0;
        int glError = 0;

        // A failed create can show up as a GL error or as a returned 0, so both are checked.
        shader = GLES20.glCreateShader(shaderType);
        
        if ((glError = GLES20.glGetError()) != GLES20.GL_NO_ERROR) { 
        	GlException.throwGlError("error creating " + getShaderTypeName(shaderType), glError); 
        }
		if (shader == 0) {
			GlException.throwGlError("no shader created " + getShaderTypeName(shaderType)); 
		}
        
        try {
        	GLES20.glShaderSource(shader, source);
        	if ((glError = GLES20.glGetError()) != GLES20.GL_NO_ERROR) { 
        		GlException.throwGlError("error setting source " + getShaderTypeName(shaderType), glError); 
        	}

        	GLES20.glCompileShader(shader);
        	if ((glError = GLES20.glGetError()) != GLES20.GL_NO_ERROR) { 
        		GlException.throwGlError("error compiling " + getShaderTypeName(shaderType), glError); 
        	}

        	// As with linking, a compile failure shows only in this status and not in glGetError.
        	int[] compiled = new int[1];
        	GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        	if ((glError = GLES20.glGetError()) != GLES20.GL_NO_ERROR) { 
        		GlException.throwGlError("error getting compile status " + getShaderTypeName(shaderType), glError); 
        	}
        	if (compiled[0] == 0) {
        		GlException.throwGlError("compilation has failed " + getShaderTypeName(shaderType)); 
        	}
        } 
        catch (GlException ex) {
        	// The shader is deleted so the caller never gets a handle to a shader that failed to
        	// compile.
        	GLES20.glDeleteShader(shader);
        	throw ex;
        }
        return shader;
    }

	
	public static String getShaderTypeName(int shaderType) {
		switch (shaderType) {
			case GLES20.GL_VERTEX_SHADER:
				return "GL_VERTEX_SHADER";
		
			case GLES20.GL_FRAGMENT_SHADER:
				return "GL_FRAGMENT_SHADER";
		
			default: 
				// Any other type is shown by its number, so a value of 7 gives "GL_SHADER(7)".
				return "GL_SHADER(" + shaderType + ")";
		}
	}

	public static class GLUniformLocation { 
		public GLUniformLocation(String name) {
			this.name = name;
		}
		public final String name;
		/**
		 * -1 is the value GL returns for a uniform location that is not found.
		 */
		public int index = -1;
	}
	/**
	 * Pairs an attribute name with the index that linkProgram binds it to.
	 */
	public static class GLAttribLocation {
		public GLAttribLocation(String name, int index) {
			this.name = name;
			this.index = index;
		}
		public final String name;
		public int index;
	}
}
