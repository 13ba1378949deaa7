/*
 * Draws one fixed triangle in a uniform colour over a blue-cleared buffer using GLES 2.0.
 * initialize compiles the shader program and looks up its attribute and uniform locations, render
 * uses them each frame, and terminate deletes the program; the initialized flag enforces that
 * order. Every call needs a current GL context on the calling thread.
 */
package com.htc.vr.core

import android.opengl.GLES20

/**
 * Three 2D clip-space vertices for the two lower corners and the top centre, passed as a
 * client-side array to glVertexAttribPointer.
 */
internal val VERTICES = floatArrayOf(
    -1.0f, -1.0f,
    1.0f, -1.0f,
    0.0f,  1.0f
).toBuffer()

class SimpleTriangleRenderer {
    private var mProgram = 0
    private var aPosition = 0
    private var uColor = 0

    var initialized = false
        private set

    fun initialize() {
        check(!initialized)
        initialized = true

        mProgram = GLHelper.loadProgram(VS, FS)

        aPosition = GLES20.glGetAttribLocation(mProgram, "aPosition")
        GLHelper.checkError()
        uColor = GLES20.glGetUniformLocation(mProgram, "uColor")
        GLHelper.checkError()
    }

    fun terminate() {
        check(initialized)
        initialized = false
        GLES20.glDeleteProgram(mProgram)
        GLHelper.checkError()
        mProgram = 0
    }

    fun render() {
        check(initialized)

        // render a complete blue background
        // use default 1.0f for alpha channel
        GLES20.glClearColor(0.0f, 0.0f, 1.0f, 1.0f)
        GLHelper.checkError()

        // clear the color buffer
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        GLHelper.checkError()

        // render a simple triangle
        // ======================================================================
        // prepare to use program & attributes
        GLES20.glUseProgram(mProgram)
        GLHelper.checkError()
        // Two floats per vertex with stride 0, meaning tightly packed, read straight from
        // VERTICES.
        GLES20.glVertexAttribPointer(
            aPosition, 2, GLES20.GL_FLOAT, false, 0, VERTICES)
        GLHelper.checkError()

        // enable attributes
        GLES20.glEnableVertexAttribArray(aPosition)
        GLHelper.checkError()
        // set uniform constants
        GLES20.glUniform4f(uColor, 0.0f, 1.0f, 1.0f, 1.0f)
        GLHelper.checkError()

        // draw
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 3)
        GLHelper.checkError()

        // disable attributes
        GLES20.glDisableVertexAttribArray(aPosition)
        GLHelper.checkError()

        // unbind program
        GLES20.glUseProgram(0)
        GLHelper.checkError()
        // ======================================================================
    }

    companion object {
        /**
         * Vertex shader passes each 2D position through with z 0 and w 1, so the coordinates are
         * already in clip space.
         */
        private const val VS = "attribute vec2 aPosition;              " +
            "\nvoid main(){                           " +
            "\n  gl_Position = vec4(aPosition, 0, 1); " +
            "\n}"

        /**
         * Fragment shader paints every pixel with uColor, which render sets to cyan.
         */
        private const val FS = "precision mediump float; " +
            "\nuniform vec4 uColor;     " +
            "\nvoid main(){             " +
            "\n  gl_FragColor = uColor; " +
            "\n}"
    }
}
