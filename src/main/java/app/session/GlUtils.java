/*
 * Static helpers for OpenGL ES 2.0 work: loading a raw resource as text, checking the GL error
 * flag, looking up shader variables, compiling a shader, and capitalizing a string. The GL helpers
 * log failures through LogsManager and report them with false or -1 instead of throwing. Their GL
 * calls need a current GL context on the calling thread.
 */
package app.session;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLU;

import com.melbero.logs.LogsManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class GlUtils
{
	/**
	 * Each line is joined back with a trailing newline, so non-empty output always ends in one;
	 * returns null if reading fails.
	 */
	public static String readRawResource(Context context, int resourceId)
	{
	    final InputStream inputStream = context.getResources().openRawResource(resourceId);
	    final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
	    final BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
	    String nextLine;
	    final StringBuilder body = new StringBuilder();
	    try
	    {
	        while ((nextLine = bufferedReader.readLine()) != null)
	        {
	            body.append(nextLine);
	            body.append('\n');
	        }
	    }
	    catch (IOException e)
	    {
	    	LogsManager.LogError("IOException while reading raw ressources "+e);
	        return null;
	    }
	    finally
	    {
	        // Closing the reader closes the stream under it.
	        try { bufferedReader.close(); } catch (IOException e) { }
	    }
	    return body.toString();
	}
	
	/**
	 * Returns true when no error is pending; on an error it logs it and returns false at once,
	 * leaving any further queued errors for later calls.
	 */
	public static boolean checkGlError(String op)
	{
	 int error;
	 while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
		 LogsManager.LogError(op+" return error: "+error+" ("+GLU.gluErrorString(error)+")");
	     return false;
	 }
	 return true;
	}
	
	/**
	 * glGetUniformLocation also returns -1 for a name that is not an active uniform, so -1 covers
	 * both cases.
	 */
	public static int getUniformLocation(int program, String key)
	{
		int location=GLES20.glGetUniformLocation(program, key);
		int error;
		if ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR)
		{
			 LogsManager.LogError("glGetUniformLocation return error: "+error+" ("+GLU.gluErrorString(error)+")");
			 return -1;
		 }
		return location;
	}
	
	public static int getAttribLocation(int program, String key)
	{
		int location=GLES20.glGetAttribLocation(program, key);
		int error;
		if ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR)
		{
			 LogsManager.LogError("glGetAttribLocation return error: "+error+" ("+GLU.gluErrorString(error)+")");
			 return -1;
		 }
		return location;
	}
	
	public static String capitalize(String str)
	{
	    // "shader" becomes "Shader", an empty string gives "", and a null argument throws.
	    if(str.length() == 0) return "";
	    char first = str.charAt(0);
	    if(Character.isUpperCase(first))
	        return str;
	    else
	        return Character.toUpperCase(first) + str.substring(1);
	}
	
	/**
	 * Returns the shader handle, or -1 on any failure; once creation succeeds, every failure path
	 * deletes the shader first. A compile failure is detected through GL_COMPILE_STATUS, and its
	 * info log is logged.
	 */
	public static int compileShader(String source, int type)
	{
		int shader=GLES20.glCreateShader(type);
		int error,status[]=new int[1];
		
		if((error=GLES20.glGetError())!=GLES20.GL_NO_ERROR)
		{
			LogsManager.LogError("glCreateShader("+type+") return error: "+error+" ("+GLU.gluErrorString(error)+")");
			return -1;
		}
	
	    GLES20.glShaderSource(shader, source);
	    if((error=GLES20.glGetError())!=GLES20.GL_NO_ERROR)
	    {
	    	LogsManager.LogError("glShaderSource return error: "+error+" ("+GLU.gluErrorString(error)+")");
			GLES20.glDeleteShader(shader);
			return -1;
		 }
	
		GLES20.glCompileShader(shader);
		if((error=GLES20.glGetError())!=GLES20.GL_NO_ERROR)
		{
			LogsManager.LogError("glCompileShader return error: "+error+" ("+GLU.gluErrorString(error)+")");
			GLES20.glDeleteShader(shader);
			return -1;
		}
		
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if(status[0] == GLES20.GL_FALSE)
	    {
			LogsManager.LogError("Shader compilation return error: "+GLES20.glGetShaderInfoLog(shader));
		    GLES20.glDeleteShader(shader);
		    return -1;
	    }
	    
	    return shader;
	}
	
	
}
