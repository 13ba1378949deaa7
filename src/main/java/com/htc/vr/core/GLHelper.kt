/*
 * Wraps OpenGL ES 2.0 calls so failures surface as RuntimeException: the create functions reject a
 * zero handle, and checkError runs after most GL calls. loadProgram builds a program from two
 * shader sources by compiling each through loadShader, attaching and linking them, checking
 * GL_LINK_STATUS, then detaching and deleting the shaders. The buffer helpers pack floats into
 * native-order direct buffers that GL can read, and dump logs the driver strings. GL calls act on
 * the context current on the calling thread, so these functions need one bound there.
 */
package com.htc.vr.core

import android.graphics.RectF
import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

object GLHelper {
    fun createProgram(): Int {
        val program = GLES20.glCreateProgram()
        if (program == 0) {
            throw RuntimeException("glCreateProgram failed")
        }
        return program
    }

    fun getProgram(program: Int, param: Int): Int {
        val values = IntArray(1)
        GLES20.glGetProgramiv(program, param, values, 0)
        checkError()
        return values[0]
    }

    fun createShader(shaderType: Int): Int {
        val shader = GLES20.glCreateShader(shaderType)
        if (shader == 0) {
            throw RuntimeException("glCreateShader failed")
        }
        return shader
    }

    fun getShader(shader: Int, param: Int): Int {
        val values = IntArray(1)
        GLES20.glGetShaderiv(shader, param, values, 0)
        checkError()
        return values[0]
    }

    //region Helpers

    fun genTexture(): Int {
        val textures = IntArray(1)
        GLES20.glGenTextures(textures.size, textures, 0)
        checkError()
        return textures[0]
    }

    fun deleteTexture(textureID: Int) {
        val textures = intArrayOf(textureID)
        GLES20.glDeleteTextures(textures.size, textures, 0)
        checkError()
    }

    fun loadShader(shaderType: Int, source: String): Int {
        val shader = createShader(shaderType)
        GLES20.glShaderSource(shader, source)
        checkError()
        GLES20.glCompileShader(shader)
        checkError()

        // GL_COMPILE_STATUS reads 0 when compilation failed, and then the function throws instead
        // of returning the shader handle.
        val compiled = getShader(shader, GLES20.GL_COMPILE_STATUS)
        if (compiled == 0) {
            throw RuntimeException("failed to compile shader")
        }

        return shader
    }

    fun loadProgram(vertexShaderSource: String, fragmentShaderSource: String): Int {
        // create & link program
        val program = createProgram()

        val vs = loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource)
        val fs = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource)

        GLES20.glAttachShader(program, vs)
        checkError()
        GLES20.glAttachShader(program, fs)
        checkError()

        GLES20.glLinkProgram(program)
        checkError()

        // Link status is checked before the shaders are detached and deleted; a linked program
        // keeps its compiled code after its shaders are freed.
        val linked = getProgram(program, GLES20.GL_LINK_STATUS)
        if (linked == 0) {
            throw RuntimeException("failed to link program")
        }

        // delete shaders
        GLES20.glDetachShader(program, fs)
        checkError()
        GLES20.glDetachShader(program, vs)
        checkError()
        GLES20.glDeleteShader(fs)
        checkError()
        GLES20.glDeleteShader(vs)
        checkError()

        return program
    }

    //endregion

    //region Assertion
    fun checkError() {
        // glGetError reports an error raised since the last check, so calling it right after each
        // GL call ties the exception to that call.
        val error = GLES20.glGetError()
        if (error != GLES20.GL_NO_ERROR) {
            val text = String.format("GL error: %d", error)
            throw RuntimeException(text)
        }
    }
    //endregion

    fun createDirectBuffer(array: FloatArray): FloatBuffer {
        // Capacity is array.size * 4 * 8 bytes, e.g. 384 bytes for the 12 floats of a rectangle;
        // put advances the position past the data.
        val buffer = ByteBuffer.allocateDirect(array.size * 4 * 8)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(array)
        // Rewinding to 0 lets GL read from the first float.
        buffer.position(0)
        return buffer
    }

    fun createDirectBuffer(rect: RectF): FloatBuffer {
        // Six x,y vertices make two triangles that share the diagonal from (left, bottom) to
        // (right, top).
        return createDirectBuffer(
                floatArrayOf(
                        rect.left, rect.top,
                        rect.left, rect.bottom,
                        rect.right, rect.top,
                        rect.left, rect.bottom,
                        rect.right, rect.bottom,
                        rect.right, rect.top
                )
        )
    }

    fun getInteger(parameterName: Int): Int {
        val array = IntArray(1)
        GLES20.glGetIntegerv(parameterName, array, 0)
        // Only the first value is returned, and no checkError follows, so any error flag stays set
        // for the next check.
        return array[0]
    }

    fun dump() {
        Logger.i("GL_VERSION: ${GLES20.glGetString(GLES20.GL_VERSION)}")
        Logger.i("GL_VENDOR: ${GLES20.glGetString(GLES20.GL_VENDOR)}")
        Logger.i("GL_RENDERER: ${GLES20.glGetString(GLES20.GL_RENDERER)}")
        Logger.i("GL_EXTENSIONS: ${GLES20.glGetString(GLES20.GL_EXTENSIONS)}")
    }
}
