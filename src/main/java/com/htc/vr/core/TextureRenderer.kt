/*
 * Draws a texture as a full-screen quad with OpenGL ES 3.0. A factory picks the texture target and
 * a fragment shader for 2D or external (optionally YUV) textures. initialize builds the program
 * and looks up its locations, and render binds the texture to unit 0 and draws six vertices. Call
 * initialize first, then render any number of times, then terminate, all with a GL context
 * current; the check calls throw IllegalStateException when this order is broken.
 */
package com.htc.vr.core

import android.opengl.GLES11Ext
import android.opengl.GLES30.*
import java.nio.FloatBuffer

/**
 * The constructor is private, so only the factories set mTarget, the bind target, which must match
 * the sampler type in mFragmentShader.
 */
class TextureRenderer private constructor(
    private val mTarget: Int = GL_TEXTURE_2D,
    private val mFragmentShader: String
) {

    companion object {
        /**
         * Two triangles covering all of clip space as six (x, y) pairs, the exact count render
         * draws; the read-only view keeps the shared data from being written through it.
         */
        val DEFAULT_POSITIONS: FloatBuffer = GLHelper.createDirectBuffer(
            floatArrayOf(
                -1f, +1f,
                -1f, -1f,
                +1f, +1f,

                -1f, -1f,
                +1f, -1f,
                +1f, +1f
            )
        ).asReadOnlyBuffer()

        /**
         * One (s, t) pair per position above: corner (-1, +1) takes (0, 1) and (+1, -1) takes (1,
         * 0), so t rises with screen y.
         */
        val DEFAULT_TEXCOORDINATES: FloatBuffer = GLHelper.createDirectBuffer(
            floatArrayOf(
                0f, 1f,
                0f, 0f,
                1f, 1f,

                0f, 0f,
                1f, 0f,
                1f, 1f
            )
        ).asReadOnlyBuffer()

        // identity matrix
        val DEFAULT_TEXMATRIX: FloatBuffer = GLHelper.createDirectBuffer(
            floatArrayOf(
                1f, 0f, 0f, 0f,
                0f, 1f, 0f, 0f,
                0f, 0f, 1f, 0f,
                0f, 0f, 0f, 1f
            )
        ).asReadOnlyBuffer()

        /**
         * Pairs GL_TEXTURE_2D with a sampler2D shader that copies the sampled color to the output
         * unchanged.
         */
        fun create(): TextureRenderer {
            return TextureRenderer(
                mTarget = GL_TEXTURE_2D,
                mFragmentShader = "#version 300 es                                 \n" +
                    "precision mediump float;                        \n" +
                    "uniform sampler2D uTexture;                     \n" +
                    "in vec2 vTexCoordinate;                         \n" +
                    "out vec4 outColor;                              \n" +
                    "void main() {                                   \n" +
                    "  outColor = texture(uTexture, vTexCoordinate); \n" +
                    "}"
            )
        }

        /**
         * Binds to GL_TEXTURE_EXTERNAL_OES; with extYuv the sampled YUV triple goes unconverted to
         * a yuv-layout output, otherwise a samplerExternalOES result is written as RGBA.
         */
        fun createExternal(extYuv: Boolean = false): TextureRenderer {
            val code = if (extYuv) {
                // needs GL_EXT_YUV_target
                "#version 300 es                                     \n" +
                    "#extension GL_EXT_YUV_target : require              \n" +
                    "precision mediump float;                            \n" +
                    "uniform __samplerExternal2DY2YEXT uTexture;         \n" +
                    "in vec2 vTexCoordinate;                             \n" +
                    "layout (yuv) out vec3 outColor;                     \n" +
                    "void main() {                                       \n" +
                    "  vec3 yuv = texture(uTexture, vTexCoordinate).xyz; \n" +
                    "  // vec3 rgb = yuv_2_rgb(yuv, itu_601);            \n" +
                    "  // vec3 blue = vec3(0, 0, rgb.b);                 \n" +
                    "  // outColor = rgb_2_yuv(blue, itu_601);           \n" +
                    "  outColor = yuv;                                   \n" +
                    "}"
            } else {
                // needs GL_OES_EGL_image_external_essl3
                "#version 300 es                                      \n" +
                    "#extension GL_OES_EGL_image_external_essl3 : require \n" +
                    "precision mediump float;                             \n" +
                    "uniform samplerExternalOES uTexture;                 \n" +
                    "in vec2 vTexCoordinate;                              \n" +
                    "out vec4 outColor;                                   \n" +
                    "void main() {                                        \n" +
                    "  outColor = texture(uTexture, vTexCoordinate);      \n" +
                    "}"
            }
            return TextureRenderer(
                mTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                mFragmentShader = code
            )
        }
    }

    /**
     * Filled by initialize; a location is -1 when the name is not active in the linked program.
     */
    private var mProgram = 0
    private var aPosition = 0
    private var aTexCoordinate = 0
    private var uTexture = 0
    private var uTextureMatrix = 0

    /**
     * True between initialize and terminate, so each of the three methods can check the call
     * order.
     */
    var initialized = false
        private set

    /**
     * Defaults that render reads on each call, so replacing one affects every later call that
     * omits that argument.
     */
    var positionBuffer = DEFAULT_POSITIONS
    var texCoordinatesBuffer = DEFAULT_TEXCOORDINATES
    var texMatrixBuffer = DEFAULT_TEXMATRIX

    /**
     * The vertex shader multiplies each coordinate as vec4(s, t, 0, 1) by uTextureMatrix and keeps
     * x and y: with the identity, (0, 1) stays (0, 1); with a translation column of (0.5, 0), it
     * becomes (0.5, 1).
     */
    fun initialize() {
        check(!initialized)
        initialized = true

        mProgram = GLHelper.loadProgram(
            // language=glsl
            "#version 300 es                                    \n" +
                "uniform mat4 uTextureMatrix;                       \n" +
                "in vec2 aPosition;                                 \n" +
                "in vec2 aTexCoordinate;                            \n" +
                "out vec2 vTexCoordinate;                           \n" +
                "void main() {                                      \n" +
                "  vec4 texCoord = vec4(aTexCoordinate, 0, 1);      \n" +
                "  vTexCoordinate = (uTextureMatrix * texCoord).xy; \n" +
                "  gl_Position = vec4(aPosition, 0, 1);             \n" +
                "}",
            mFragmentShader
        )
        // Locations are looked up only after loadProgram, since they belong to that program.
        aPosition = glGetAttribLocation(mProgram, "aPosition").also { GLHelper.checkError() }
        aTexCoordinate = glGetAttribLocation(mProgram, "aTexCoordinate").also { GLHelper.checkError() }
        uTexture = glGetUniformLocation(mProgram, "uTexture").also { GLHelper.checkError() }
        uTextureMatrix = glGetUniformLocation(mProgram, "uTextureMatrix").also { GLHelper.checkError() }
    }

    fun terminate() {
        check(initialized)
        initialized = false

        glDeleteProgram(mProgram).also { GLHelper.checkError() }
        mProgram = 0
    }

    fun render(
        textureID: Int,
        position: FloatBuffer = positionBuffer,
        texCoords: FloatBuffer = texCoordinatesBuffer,
        texMatrix: FloatBuffer = texMatrixBuffer
    ) {
        check(initialized)

        glUseProgram(mProgram).also { GLHelper.checkError() }
        glEnableVertexAttribArray(aPosition).also { GLHelper.checkError() }
        glEnableVertexAttribArray(aTexCoordinate).also { GLHelper.checkError() }
        // Stride 0 means tightly packed pairs; these are client-side arrays, so each buffer must
        // hold six pairs when glDrawArrays runs.
        glVertexAttribPointer(aPosition, 2, GL_FLOAT, false, 0, position).also { GLHelper.checkError() }
        glVertexAttribPointer(aTexCoordinate, 2, GL_FLOAT, false, 0, texCoords).also { GLHelper.checkError() }
        glActiveTexture(GL_TEXTURE0).also { GLHelper.checkError() }
        glBindTexture(mTarget, textureID).also { GLHelper.checkError() }
        glUniform1i(uTexture, 0).also { GLHelper.checkError() }
        // transpose is false, so texMatrix holds its 16 floats column by column.
        glUniformMatrix4fv(uTextureMatrix, 1, false, texMatrix).also { GLHelper.checkError() }
        glDrawArrays(GL_TRIANGLES, 0, 6).also { GLHelper.checkError() }
        // Unbinding, disabling the arrays and clearing the program leave no draw state behind,
        // though the active unit stays GL_TEXTURE0.
        glBindTexture(mTarget, 0).also { GLHelper.checkError() }
        glDisableVertexAttribArray(aTexCoordinate).also { GLHelper.checkError() }
        glDisableVertexAttribArray(aPosition).also { GLHelper.checkError() }
        glUseProgram(0).also { GLHelper.checkError() }
    }
}
