/*
 * Draws frames that arrive on a SurfaceTexture as a full-screen quad inside a GLSurfaceView.
 * onSurfaceCreated makes an external OES texture, compiles and links the shader program, fills the
 * vertex buffer, and wraps the texture in a SurfaceTexture and a Surface; onSurfaceChanged sets
 * the viewport and passes that Surface to the session. onFrameAvailable, which may run on another
 * thread, only counts new frames under the object lock; onDrawFrame, on the GL thread, latches the
 * counted frames with updateTexImage and draws once with the texture transform. Any GL error
 * during setup or drawing throws a RuntimeException.
 */
package app.dialog;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.Matrix;
import android.view.Surface;

import app.session.GlUtils;

import com.melbero.cgxlib.CGXSession;
import com.melbero.cgxlib.R;
import com.melbero.logs.LogsManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer that draws the streamed video from a SurfaceTexture onto a full-screen textured quad.
 */
public class VideoGLRenderer
        implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
    /**
     * -1 until onSurfaceCreated generates the external texture the SurfaceTexture writes into.
     */
    public int textureId;
    public SurfaceTexture surfaceTexture;
    public Surface surface;
    /**
     * Frames signalled by onFrameAvailable and not yet latched; changed only inside
     * synchronized(this).
     */
    public int pendingFrameCount;
    public int aPositionHandle;
    public int aTextureCoordHandle;
    /**
     * -1 when no program has been built; onSurfaceCreated throws rather than leaving it at -1 or
     * 0.
     */
    public int program;
    public int uMVPMatrixHandle;
    public int uSTMatrixHandle;
    /**
     * 4x4 column-major matrices: mvpMatrix is reset to identity before each draw, and stMatrix
     * holds the SurfaceTexture transform.
     */
    public float[] mvpMatrix;
    public float[] stMatrix;
    public FloatBuffer vertexBuffer;

    /**
     * Four interleaved vertices of 5 floats (20 bytes). Positions span clip space -1..1 and UVs
     * 0..1; in strip order bottom-left, bottom-right, top-left, top-right they form two triangles
     * that cover the viewport.
     */
    public final float[] vertexData = {
            // X, Y, Z, U, V
            -1.0f, -1.0f, 0, 0.f, 0.f,
            1.0f, -1.0f, 0, 1.f, 0.f,
            -1.0f,  1.0f, 0, 0.f, 1.f,
            1.0f,  1.0f, 0, 1.f, 1.f,
    };

    public CGXSession session = null;

    public VideoGLRenderer(CGXSession session) {
        // -1 and null mark GL objects not yet created; they exist only after onSurfaceCreated runs
        // on the GL thread.
        this.textureId = -1;
        this.surfaceTexture = null;
        this.surface = null;
        this.pendingFrameCount = 0;
        this.program = -1;
        this.mvpMatrix = new float[16];
        this.stMatrix = new float[16];
        LogsManager.LogDebug("Creating VideoGLRenderer");
        this.session = session;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (!GlUtils.checkGlError("onDrawFrameStart")) {
            throw new RuntimeException("error at start of onDrawFrame");
        }
        // consume all pending frames; nothing is drawn when no new frame arrived
        if (pendingFrameCount > 0) {
            synchronized (this) {
                while (pendingFrameCount > 0) {
                    // Must run on the thread that owns the GL context, as onDrawFrame does; it is
                    // called once per counted frame so the count returns to 0.
                    surfaceTexture.updateTexImage();
                    pendingFrameCount--;
                }
            }
        } else return;
        // Transform for the latched image, passed as uSTMatrix below.
        surfaceTexture.getTransformMatrix(stMatrix);

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glUseProgram(program);
        if (!GlUtils.checkGlError("glUseProgram")) {
            throw new RuntimeException("failed glUseProgram");
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);

        // Both attributes read the same buffer with a 20-byte stride: position from float 0 (3
        // floats) and texture coordinates from float 3 (2 floats).
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(aPositionHandle, 3, GLES20.GL_FLOAT, false,
                20, vertexBuffer);
        if (!GlUtils.checkGlError("glVertexAttribPointer")) {
            throw new RuntimeException("failed glVertexAttribPointer");
        }
        GLES20.glEnableVertexAttribArray(aPositionHandle);
        if (!GlUtils.checkGlError("glEnableVertexAttribArray")) {
            throw new RuntimeException("failed glEnableVertexAttribArray");
        }

        vertexBuffer.position(3);
        GLES20.glVertexAttribPointer(aTextureCoordHandle, 2, GLES20.GL_FLOAT, false,
                20, vertexBuffer);
        if (!GlUtils.checkGlError("glVertexAttribPointer")) {
            throw new RuntimeException("failed glVertexAttribPointer");
        }
        GLES20.glEnableVertexAttribArray(aTextureCoordHandle);
        if (!GlUtils.checkGlError("glEnableVertexAttribArray")) {
            throw new RuntimeException("failed glEnableVertexAttribArray");
        }

        // The quad is already in clip space, so the MVP is identity.
        Matrix.setIdentityM(mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(uMVPMatrixHandle, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(uSTMatrixHandle, 1, false, stMatrix, 0);

        // Four vertices as a triangle strip give the quad's two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        if (!GlUtils.checkGlError("glDrawArrays")) {
            throw new RuntimeException("failed glDrawArrays");
        }

        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (this) {
            // Called when the producer queues a frame, possibly off the GL thread, so only the
            // counter changes here.
            pendingFrameCount++;
        }
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        // The viewport matches the new surface size so the -1..1 quad fills it.
        GLES20.glViewport(0, 0, width, height);
        if (!GlUtils.checkGlError("glViewport")) {
            throw new RuntimeException("failed set viewport");
        }

        // hand the surface to the session
        session.attachSurface(surface);
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config){
        // Opaque green clear color.
        GLES20.glClearColor(0.f, 1.f, 0.f, 1.f);
        if (!GlUtils.checkGlError("glClearColor")) {
            throw new RuntimeException("failed set clear color");
        }

        Matrix.setIdentityM(stMatrix, 0);

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);

        textureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        if (!GlUtils.checkGlError("glBindTexture")) {
            throw new RuntimeException("failed bind texture");
        }

        // Under OES_EGL_image_external, external textures allow only CLAMP_TO_EDGE wrapping;
        // minification uses nearest and magnification uses linear filtering.
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        if (!GlUtils.checkGlError("glTexParameter_i/f")) {
            throw new RuntimeException("failed set texparameter i/f");
        }

        // Shader sources come from raw resources; the attribute and uniform names looked up below
        // must match them.
        final String vertexShader = GlUtils.readRawResource(session.context_, R.raw.vertex_oes);
        final String fragmentShader = GlUtils.readRawResource(session.context_, R.raw.fragment_oes);
        final int vertexShaderHandle = GlUtils.compileShader(vertexShader, GLES20.GL_VERTEX_SHADER);
        final int fragmentShaderHandle = GlUtils.compileShader(fragmentShader, GLES20.GL_FRAGMENT_SHADER);

        program = -1;
        int error;
        // Each step checks glGetError and on failure logs, deletes the program and sets -1, so a
        // later step runs only when every earlier one succeeded.
        program = GLES20.glCreateProgram();
        if ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            LogsManager.LogError("glCreateProgram return error: "+error+" (" + GLU.gluErrorString(error)+")");
            program = -1;
        } else {
            GLES20.glAttachShader(program, vertexShaderHandle);
            if ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
                LogsManager.LogError("glAttachShader vertex return error: "+error+" (" + GLU.gluErrorString(error)+")");
                GLES20.glDeleteProgram(program);
                program = -1;
            } else {
                GLES20.glAttachShader(program, fragmentShaderHandle);
                if ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
                    LogsManager.LogError("glAttachShader fragment return error: "+error+" (" + GLU.gluErrorString(error)+")");
                    GLES20.glDeleteProgram(program);
                    program = -1;
                } else {
                    GLES20.glLinkProgram(program);
                    if ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
                        LogsManager.LogError("glLinkProgram return error: "+error+" (" + GLU.gluErrorString(error)+")");
                        GLES20.glDeleteProgram(program);
                        program = -1;
                    } else {
                        final int[] linkStatus = new int[1];
                        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);

                        // A link failure shows only in GL_LINK_STATUS, not in glGetError, so it is
                        // checked separately; validation then reuses the same array for
                        // GL_VALIDATE_STATUS.
                        if (linkStatus[0] == GLES20.GL_FALSE) {
                            LogsManager.LogError("Program compilation return error: " + GLES20.glGetProgramInfoLog(program));
                            GLES20.glDeleteProgram(program);
                            program = -1;
                        } else {
                            GLES20.glValidateProgram(program);
                            GLES20.glGetProgramiv(program, GLES20.GL_VALIDATE_STATUS, linkStatus, 0);
                            if (linkStatus[0] == GLES20.GL_FALSE) {
                                LogsManager.LogError("glValidateProgram return error: "+GLES20.glGetProgramInfoLog(program));
                                GLES20.glDeleteProgram(program);
                                program = -1;
                            }
                        }
                    }
                }
            }
        }

        // 0 is the value glCreateProgram returns on failure, and -1 is the value set above for any
        // failed step.
        if (program == 0 || program == -1) {
            throw new RuntimeException("failed creating program");
        }

        aPositionHandle = GlUtils.getAttribLocation(program, "aPosition");
        aTextureCoordHandle = GlUtils.getAttribLocation(program, "aTextureCoord");
        uMVPMatrixHandle = GlUtils.getUniformLocation(program, "uMVPMatrix");
        uSTMatrixHandle = GlUtils.getUniformLocation(program, "uSTMatrix");

        // Direct buffer in native byte order, 20 floats x 4 bytes = 80 bytes, as
        // glVertexAttribPointer needs for client-side arrays.
        vertexBuffer = ByteBuffer.allocateDirect(vertexData.length
                * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(vertexData).position(0);

        // The SurfaceTexture feeds textureId and reports new frames to this renderer; the Surface
        // wrapping it is what onSurfaceChanged hands to the session.
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(this);

        surface = new Surface(surfaceTexture);
    }
}
