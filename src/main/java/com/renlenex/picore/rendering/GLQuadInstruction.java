/*
 * Draws a quad of four vertices as a triangle strip, textured by up to eight inputs, each held in
 * a GLQuadTexture with its own coordinate buffer. Both shader sources depend on the
 * QUAD_TEXTURE_COUNT define from getDefines, so a subclass changes the input count by overriding
 * getTextureCount. onProgramCreated binds attribute names to locations taken from the enum
 * ordinals, and onCreate generates the GL buffers. draw loads or reloads the program when needed,
 * sets blending and the optional clear, then calls uploadAndBind to upload vertices, coordinates,
 * sampler units and the projection matrix before drawing.
 */
package com.renlenex.picore.rendering;

import static android.opengl.GLES20.*;

import com.renlenex.picore.imaging.GlTexture;
import com.renlenex.picore.temp.BufferUtils;
import com.renlenex.picore.temp.Color4;
import com.renlenex.picore.temp.ExecutorBase;
import com.renlenex.picore.temp.IntPoint;
import com.renlenex.picore.temp.Logger;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GLQuadInstruction extends ShaderInstruction {

    /**
     * Holds one input texture and four (s,t) pairs, one per quad vertex. uploadAndBind clears the
     * dirty flag after each upload but never reads it.
     */
    public static class GLQuadTexture {

        private GlTexture image;
        private boolean dirty;

        /**
         * The ordinals serve as attribute locations: position is 0 and coordinate sets are 1
         * through 8.
         */
        enum QuadInstruction {
            ATTRIB_POSITION,
            ATTRIB_TEXTCOORD0,
            ATTRIB_TEXTCOORD1,
            ATTRIB_TEXTCOORD2,
            ATTRIB_TEXTCOORD3,
            ATTRIB_TEXTCOORD4,
            ATTRIB_TEXTCOORD5,
            ATTRIB_TEXTCOORD6,
            ATTRIB_TEXTCOORD7,

            NUM_ATTRIBUTES
        }

        /**
         * The pairs follow the order of quadVertices. Vertex (1,-1) gets (1,1), (1,1) gets (1,0),
         * (-1,-1) gets (0,1), and (-1,1) gets (0,0), so t runs opposite to y.
         */
        private float[] texCoords = new float[]{
                1, 1,
                1, 0,
                0, 1,
                0, 0
        };

        private FloatBuffer texCoordBuffer;

        public GLQuadTexture() {
            this.texCoordBuffer = BufferUtils.allocateFloatBuffer(texCoords.length);
            markDirty();
        }

        public GlTexture getTexture() {
            return image;
        }

        /**
         * An identical or null input is ignored, so the texture cannot be reset to null here, and
         * the dirty flag is set only on a real change.
         */
        public void setInput(GlTexture _image) {
            if (image == _image)
                return;
            if (_image == null)
                return;
            this.image = _image;
            markDirty();
        }

        public void markDirty() {
            dirty = true;
        }

        public void clearDirty() {
            dirty = false;
        }

        /**
         * Four vertices times two coordinates gives 8. uploadAndBind multiplies this by 4 bytes,
         * which gives 32 bytes.
         */
        public int getFloatCount() {
            return 8;
        }

        public float[] getTexCoords() {
            return texCoords;
        }

        /**
         * Refills the direct buffer from texCoords on every call and rewinds it to 0, so edits
         * made through getTexCoords or resetTextureColors show up on the next upload.
         */
        public FloatBuffer getFloatBuffer() {
            ((Buffer) texCoordBuffer).clear();
            texCoordBuffer.put(texCoords);
            ((Buffer) texCoordBuffer).position(0);
            return texCoordBuffer;
        }

    }

    /**
     * draw always sets the premultiplied-alpha function GL_ONE, GL_ONE_MINUS_SRC_ALPHA; this flag
     * only decides whether blending is enabled.
     */
    protected boolean blendEnabled = true;

    private int vertexBuffer;
    private int texCoordBuffer;

    protected boolean needsRebind = false;

    /**
     * Covers the -1..1 square in x and y at z 0, ordered for a triangle strip.
     */
    private float[] quadVertices = {
            1.0f, -1.0f, 0.0f,
            1.0f, 1.0f, 0.0f,
            -1.0f, -1.0f, 0.0f,
            -1.0f, 1.0f, 0.0f
    };

    /**
     * Sized for the eight coordinate attributes the enum allows. Only the first getTextureCount
     * entries are generated and used.
     */
    private int[] textCoordBuffers = new int[8];

    protected List<GLQuadTexture> textures = new ArrayList<GLQuadTexture>();


    /**
     * getTextureCount is called while the superclass constructor chain is still running. An
     * override must therefore not depend on subclass fields, which still hold their default values
     * at this point.
     */
    public GLQuadInstruction(ExecutorBase executor) {
        super(executor);
        // at most eight texture coordinate attributes are available
        if (getTextureCount() < 0 || getTextureCount() > 8) {
            throw new RuntimeException("Some Crazy exception bitch!!!");
        }
        resizeTextures(getTextureCount());
    }


    /**
     * Called only from the constructor on an empty list, so it appends new GLQuadTexture entries
     * until the size equals num; a count of 1 adds one entry.
     */
    private void resizeTextures(int num) {
        if (num > textures.size()) {
            int delta = num - textures.size();
            while (num - textures.size() > 0) {
                GLQuadTexture value = new GLQuadTexture();
                textures.add(value);
                delta--;
            }
        } else if (num < textures.size()) {
            List<GLQuadTexture> subQuadTextures = textures.subList(num, textures.size() - num);
            textures.removeAll(subQuadTextures);
        }
    }


    public GLQuadTexture getTexture(int index) {
        return textures.get(index);
    }

    /**
     * Clears only the color buffer, leaving depth and stencil untouched.
     */
    public void clearScreen(Color4 color) {
        glClearColor(color.red, color.green, color.blue, color.alpha);
        glClear(GL_COLOR_BUFFER_BIT);
    }


    private FloatBuffer vertexData = BufferUtils.allocateFloatBuffer(quadVertices.length);
    private boolean buffersDirty = true;


    /**
     * The shared map is cleared on each call so the define always matches the current count. A
     * count of 1 yields "1", which makes the vertex shader declare only aTextCoord0.
     */
    @Override
    public Map<String, String> getDefines() {
        defines.clear();
        defines.put("QUAD_TEXTURE_COUNT", "" + getTextureCount());
        return defines;
    }

    /**
     * Generates one buffer for the vertices, one more, and one per texture. uploadAndBind sets the
     * attribute pointers again on every draw.
     */
    @Override
    public void onCreate() {
        int[] glOutData = new int[1];

        //set up the vertex buffer
        glGenBuffers(1, glOutData, 0);
        vertexBuffer = glOutData[0];
        glBindBuffer(GL_ARRAY_BUFFER, vertexBuffer);
        glGenBuffers(1, glOutData, 0);
        texCoordBuffer = glOutData[0];
        glBindBuffer(GL_ARRAY_BUFFER, texCoordBuffer);

        glEnableVertexAttribArray(GLQuadTexture.QuadInstruction.ATTRIB_POSITION.ordinal());
        glVertexAttribPointer(GLQuadTexture.QuadInstruction.ATTRIB_POSITION.ordinal(), 3, GL_FLOAT, false, 0, 0);

        //now create a tex coord buffer for each of the textures
        glGenBuffers(getTextureCount(), textCoordBuffers, 0);

        for (int i=0; i < getTextureCount(); i++) {
            glBindBuffer(GL_ARRAY_BUFFER, textCoordBuffers[i]);
            glEnableVertexAttribArray(GLQuadTexture.QuadInstruction.ATTRIB_TEXTCOORD0.ordinal() + i);
            glVertexAttribPointer(GLQuadTexture.QuadInstruction.ATTRIB_TEXTCOORD0.ordinal() + i,2, GL_FLOAT,false,0,0);
        }
    }

    /**
     * Inputs are supplied per slot through getTexture(index).setInput instead of here.
     */
    @Override
    public void setInput(GlTexture image) {

    }

    @Override
    protected String getFragmentSource() {
        // Samples only the first texture. The IOS branch reorders channels with .gbar, and the
        // other branch passes them through.
        String fragSrc =
                "uniform sampler2D uTextures[QUAD_TEXTURE_COUNT];\n" +
                        "varying mediump vec2 vTextCoords[QUAD_TEXTURE_COUNT];\n" +
                        "void main(void) {\n" +

                        "#ifdef IOS\n" +
                        "    gl_FragColor = texture2D(uTextures[0],vTextCoords[0]).gbar;\n" +
                        "#else\n" +
                        "    gl_FragColor = texture2D(uTextures[0],vTextCoords[0]).rgba;\n" +
                        "#endif\n" +

                        "}\n\n";

        return fragSrc;
    }

    @Override
    protected String getVertexSource() {
        // Declares one coordinate attribute per texture up to the count. The names match those
        // bound in onProgramCreated.
        String vertSrc =
                "attribute mediump vec4 aPosition;\n" +
                        "#if QUAD_TEXTURE_COUNT >= 1\n" +
                        "attribute vec2 aTextCoord0;\n" +
                        "#endif\n" +
                        "#if QUAD_TEXTURE_COUNT >= 2\n" +
                        "attribute vec2 aTextCoord1;\n" +
                        "#endif\n" +
                        "#if QUAD_TEXTURE_COUNT >= 3\n" +
                        "attribute vec2 aTextCoord2;\n" +
                        "#endif\n" +
                        "#if QUAD_TEXTURE_COUNT >= 4\n" +
                        "attribute vec2 aTextCoord3;\n" +
                        "#endif\n" +
                        "#if QUAD_TEXTURE_COUNT >= 5\n" +
                        "attribute vec2 aTextCoord4;\n" +
                        "#endif\n" +
                        "#if QUAD_TEXTURE_COUNT >= 6\n" +
                        "attribute vec2 aTextCoord5;\n" +
                        "#endif\n" +
                        "#if QUAD_TEXTURE_COUNT >= 7\n" +
                        "attribute vec2 aTextCoord6;\n" +
                        "#endif\n" +
                        "#if QUAD_TEXTURE_COUNT >= 8\n" +
                        "attribute vec2 aTextCoord7;\n" +
                        "#endif\n" +
                        "varying mediump vec2 vTextCoords[QUAD_TEXTURE_COUNT];\n" +
                        "uniform mediump mat4 uModelViewProjectionMatrix;\n\n" +
                        "void main(void) {\n" +
                        "#if QUAD_TEXTURE_COUNT >= 1\n" +
                        "    vTextCoords[0] = aTextCoord0;\n" +
                        "#endif\n" +
                        "#if QUAD_TEXTURE_COUNT >= 2\n" +
                        "    vTextCoords[1] = aTextCoord1;\n" +
                        "#endif\n" +
                        "#if QUAD_TEXTURE_COUNT >= 3\n" +
                        "    vTextCoords[2] = aTextCoord2;\n" +
                        "#endif\n" +
                        "#if QUAD_TEXTURE_COUNT >= 4\n" +
                        "    vTextCoords[3] = aTextCoord3;\n" +
                        "#endif\n" +
                        "#if QUAD_TEXTURE_COUNT >= 5\n" +
                        "    vTextCoords[4] = aTextCoord4;\n" +
                        "#endif\n" +
                        "#if QUAD_TEXTURE_COUNT >= 6\n" +
                        "    vTextCoords[5] = aTextCoord5;\n" +
                        "#endif\n" +
                        "#if QUAD_TEXTURE_COUNT >= 7\n" +
                        "    vTextCoords[6] = aTextCoord6;\n" +
                        "#endif\n" +
                        "#if QUAD_TEXTURE_COUNT >= 8\n" +
                        "    vTextCoords[7] = aTextCoord7;\n" +
                        "#endif\n" +
                        "    gl_Position = uModelViewProjectionMatrix * aPosition;\n" +
                        "}\n";

        return vertSrc;
    }

    @Override
    public void releaseResources() {
        // Deletes the quad buffers and the per-texture coordinate buffers generated in onCreate.
        glDeleteBuffers(2, new int[]{vertexBuffer, texCoordBuffer}, 0);
        glDeleteBuffers(getTextureCount(), textCoordBuffers, 0);
    }

    protected int getTextureCount() {
        return 1;
    }

    /**
     * Sets indices 0, 1, 2 and 5 to 1: the s and t of the first vertex, the s of the second and
     * the t of the third. These equal the defaults, so any edits to those entries are undone,
     * while the other four entries stay as they are.
     */
    public void resetTextureColors() {
        for (GLQuadTexture tex : textures) {
            tex.texCoords[0] = tex.texCoords[1] = tex.texCoords[2] = tex.texCoords[5] = 1;
            tex.markDirty();
        }
    }

    /**
     * Runs on every draw. It re-uploads the vertex and coordinate data, attaches texture i to unit
     * i, and then sets the uniforms on the program.
     */
    public void uploadAndBind() {

        //bind the quad buffers
        glBindBuffer(GL_ARRAY_BUFFER, vertexBuffer);
        {
            buffersDirty = false;

            glBindBuffer(GL_ARRAY_BUFFER, texCoordBuffer);
            ((Buffer) vertexData).clear();
            vertexData.put(quadVertices);
            ((Buffer) vertexData).position(0);
            // quadVertices has 12 floats, so 48 bytes are uploaded.
            glBufferData(GL_ARRAY_BUFFER, quadVertices.length * 4, vertexData, GL_STATIC_DRAW);

            glEnableVertexAttribArray(GLQuadTexture.QuadInstruction.ATTRIB_POSITION.ordinal());
            glVertexAttribPointer(GLQuadTexture.QuadInstruction.ATTRIB_POSITION.ordinal(), 3, GL_FLOAT, false, 0, 0);

            for (int i = 0; i < getTextureCount(); i++) {
                glBindBuffer(GL_ARRAY_BUFFER, textCoordBuffers[i]);
                glEnableVertexAttribArray(GLQuadTexture.QuadInstruction.ATTRIB_TEXTCOORD0.ordinal() + i);
                glVertexAttribPointer(GLQuadTexture.QuadInstruction.ATTRIB_TEXTCOORD0.ordinal() + i, 2, GL_FLOAT, false, 0, 0);
            }
        }

        //now bind and update the textures
        int[] texUniforms = new int[textures.size()];
        for (int i=0; i < textures.size(); i++) {
            GLQuadTexture tex = textures.get(i);
            texUniforms[i] = i;
            glActiveTexture(GL_TEXTURE0 + i);
            // A null image leaves whatever texture the unit already had. draw returns before
            // reaching this point if any image is null.
            if (tex.image != null) {
                glBindTexture(GL_TEXTURE_2D, tex.image.textureId);
            }
            else {
                Logger.logDebug("Trying to bind texture that is null.");
            }

            glBindBuffer(GL_ARRAY_BUFFER, textCoordBuffers[i]);
            glBufferData(GL_ARRAY_BUFFER, tex.getFloatCount() * 4, tex.getFloatBuffer(), GL_DYNAMIC_DRAW);

            tex.clearDirty();
        }

        // glUniform calls act on the program currently in use, so it must be selected first.
        glUseProgram(program);


        //upload uniforms
        // texUniforms holds the list of texture uniforms that need to be set (with their indices also the texture unit indices)
        glUniform1iv(glGetUniformLocation(program, "uTextures"), textures.size(), texUniforms, 0);

        glUniformMatrix4fv(glGetUniformLocation(program, "uModelViewProjectionMatrix"), 1, false, projectionMatrix.getGlMatrix(), 0);
        Logger.logWarning("instrcution bind");
    }

    /**
     * glBindAttribLocation only takes effect when the program is linked, so this must run before
     * linking. aPosition goes to 0 and aTextCoordN goes to N+1.
     */
    @Override
    public void onProgramCreated(int programId) {
        Logger.logWarning("Bind start");
        //bind pos and textcoord0 to standardized locations
        glBindAttribLocation(programId, GLQuadTexture.QuadInstruction.ATTRIB_POSITION.ordinal(), "aPosition");
        for (int i = 0; i < getTextureCount(); i++) {
            String name = "aTextCoord" + i;
            glBindAttribLocation(programId, GLQuadTexture.QuadInstruction.ATTRIB_TEXTCOORD0.ordinal() + i, name);
        }
        Logger.logWarning("Bind attrivutes");
    }

    public void markBuffersDirty() {
        buffersDirty = true;
    }

    /**
     * Rebuilds and reloads the program, then flags every buffer and texture as dirty.
     */
    protected void reloadProgram()
    {
        createProgram();
        load();
        markAllDirty();
        Logger.logWarning("Reload program");
    }

    public void markAllDirty() {
        markBuffersDirty();
        for (GLQuadTexture tex : textures) {
            tex.markDirty();
        }
    }

    @Override
    public void load() {
        super.load();
        // A fresh load satisfies any pending rebind request.
        needsRebind = false;

    }

    /**
     * Size comes from the first input texture; null is returned until one is set.
     */
    @Override
    public IntPoint getFramebufferSize() {
        GlTexture tex = getTexture(0).image;
        if (tex != null) {
            return new IntPoint(tex.getWidth(), tex.getHeight());
        }
        return null;
    }

    @Override
    public void draw(boolean performClearScreen, Color4 color) {
        boolean refreshNeeded = updateContext();

        // Nothing is drawn until every slot has an input, and the early return comes before any GL
        // state is changed.
        for (GLQuadTexture tex : textures) {
            if (tex.image == null)
                return;
        }

        // The first draw loads the program and drops both refresh requests, so the program is not
        // reloaded right away.
        if (!isInitialized()) {
            load();
            refreshNeeded = false;
            needsRebind = false;
        }
        // A context change reported by updateContext, or a pending rebind, rebuilds the program
        // through reloadProgram.
        if (needsRebind || refreshNeeded) {
            needsRebind = false;
            reloadProgram();
        }

        glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
        if (blendEnabled) {
            glEnable(GL_BLEND);
        }
        else {
            glDisable(GL_BLEND);
        }
        if (performClearScreen)
            clearScreen(color);
        glUseProgram(program);
        uploadAndBind();
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
        Logger.logWarning("Instruciton draw");
    }
}
