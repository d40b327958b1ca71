/*
 * Renders one frame of a GPU animation on the renderer's source texture using one of seven
 * fragment shaders, picked by the effect's animationAlgorithm config value. processImage first
 * builds and loads the shader instruction through prepareShader. It then binds the source texture,
 * passes the time parameter and the algorithm's own uniforms, and submits the instruction to the
 * context's render target. The instruction is kept in glRenderer between calls, so the algorithm
 * is read from config only when it is built; onRelease unloads and clears it so the next call
 * builds it again. Change notifications received as an Observer are forwarded to this effect's own
 * observers.
 */
package com.renlenex.pianimation.effects;

import bolts.CancellationToken;
import bolts.Continuation;
import bolts.Task;

import com.renlenex.picore.imaging.GlTexture;
import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.picore.rendering.UniformInstruction;
import com.renlenex.picore.temp.gles2.GLUniform;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.effect.Effect;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;
import com.renlenex.pieffects.renderer.RenderTarget;

import java.util.Map;
import java.util.Observable;

public class AnimationEffect extends Effect {

    /**
     * Shader instruction shared by processImage, prepareShader and onRelease; null before the
     * first processImage and after onRelease.
     */
    private UniformInstruction glRenderer;

    public AnimationEffect(EffectsContext context) {
        super(context);
    }

    protected boolean usesImagePair() {
        return false;
    }

    @Override
    protected Task<ImageData2> processImagePair(ImageData2 imageData2, ImageData2 imageData1, Map<String, Parameter<?>> parameters, CancellationToken cancellationToken) {
        return null;
    }

    @Override
    public Task<Number> processImage(ImageData2 source, CancellationToken cancellationToken) {

        // Every shader declares time; the spin shader turns the image once as it goes from 0 to 1,
        // and rain scrolls its columns by it.
        float time = ((NumericParameter) getParameter("time")).getNumber().floatValue();

        // Must run before any texture or uniform is set, since it creates glRenderer on the first
        // call and loads it whenever it is not initialized.
        prepareShader();

        GlTexture texture = getRenderer().getSource();

        // Clears colour settings left on the reused instruction, then binds this frame's source to
        // slot 0, which every shader samples as tex0.
        glRenderer.resetTextureColors();
        glRenderer.getTexture(0).setInput(texture);
        glRenderer.setUniform("time", time, GLUniform.UniformType.f1);

        // These checks ignore case, but prepareShader's switch already required an exact lowercase
        // name, so only lowercase values get this far; rain and stretch_distortion need no
        // uniforms beyond time.
        String animationAlgorithm = (String) getConfig().get("animationAlgorithm");

        if (animationAlgorithm.equalsIgnoreCase("spin")) {

            // Both values are the source diagonal, widening the sampled area so rotated corners
            // have room: a 300x400 source gives 500, and with a same-sized texture trueResolution
            // is (1.667, 1.25), so sampling spans -0.333..1.333 across and -0.125..1.125 down.
            float displayedWidth = (float) Math.sqrt(source.getWidth() * source.getWidth() + source.getHeight() * source.getHeight());
            float displayedHeight = (float) Math.sqrt(source.getWidth() * source.getWidth() + source.getHeight() * source.getHeight());

            // aspectRatio lets the shader rotate in pixel proportions instead of stretched texture
            // space; scaleFactor divides the rotated coordinates, so values below 1 shrink the
            // image.
            glRenderer.setUniform("aspectRatio", (float) texture.getWidth() / texture.getHeight(), GLUniform.UniformType.f1);
            glRenderer.setUniform("scaleFactor", getParameter("scale").getValue(), GLUniform.UniformType.f1);
            glRenderer.setUniform("trueResolution", new float[]{displayedWidth / texture.getWidth(), displayedHeight / texture.getHeight()}, GLUniform.UniformType.fv2);
        }

        if (animationAlgorithm.equalsIgnoreCase("translation")) {
            // The translation shader positions the image only from these two offsets, so movement
            // comes from the values set on each call.
            glRenderer.setUniform("xOffset", ((NumericParameter) getParameter("xOffset")).getNumber().floatValue(), GLUniform.UniformType.f1);
            glRenderer.setUniform("yOffset", ((NumericParameter) getParameter("yOffset")).getNumber().floatValue(), GLUniform.UniformType.f1);
        }

        if (animationAlgorithm.equalsIgnoreCase("flip")) {
            // Mirror points per axis: 0 leaves the axis unchanged, 1 mirrors it, and 0.5 folds it
            // so both edges sample the middle.
            glRenderer.setUniform("xFlip", ((NumericParameter) getParameter("xFlip")).getNumber().floatValue(), GLUniform.UniformType.f1);
            glRenderer.setUniform("yFlip", ((NumericParameter) getParameter("yFlip")).getNumber().floatValue(), GLUniform.UniformType.f1);
        }

        if (animationAlgorithm.equalsIgnoreCase("gleam")) {
            // Moving gleamOffset between calls slides the highlight stripes diagonally across the
            // image.
            glRenderer.setUniform("gleamOffset", ((NumericParameter) getParameter("gleamOffset")).getNumber().floatValue(), GLUniform.UniformType.f1);
        }

        if (animationAlgorithm.equalsIgnoreCase("cartoon")) {
            // Centre and radius are in texture coordinates; aspectRatio is sent as well because
            // the mask shader corrects distances for non-square textures.
            glRenderer.setUniform("radius", ((NumericParameter) getParameter("radius")).getNumber().floatValue(), GLUniform.UniformType.f1);
            glRenderer.setUniform("centerX", ((NumericParameter) getParameter("centerX")).getNumber().floatValue(), GLUniform.UniformType.f1);
            glRenderer.setUniform("centerY", ((NumericParameter) getParameter("centerY")).getNumber().floatValue(), GLUniform.UniformType.f1);
            glRenderer.setUniform("aspectRatio", (float) texture.getWidth() / texture.getHeight(), GLUniform.UniformType.f1);
        }

        RenderTarget target = getContext().getRenderer();
        // continueWith runs after the preparation task ends in any state, and this continuation
        // returns 100 every time.
        Task result = target.prepareEffectWithInstruction(this, glRenderer, null);
        return result.continueWith(new Continuation<Object, Number>() {
            @Override
            public Number then(Task<Object> bitmapFuture) throws Exception {
                return 100;
            }
        });
    }


    @Override
    public void update(Observable observable, Object data) {
        // setChanged is needed or notifyObservers sends nothing; the observed object is passed on
        // and data is dropped.
        setChanged();
        notifyObservers(observable);
    }

    @Override
    public void onRelease() {
        super.onRelease();
        // Unloading frees the program; clearing the field makes the next processImage build a
        // fresh instruction and read animationAlgorithm again.
        if (glRenderer != null) {
            glRenderer.unload();
        }
        glRenderer = null;
    }

    @Override
    public boolean usesRenderScript() {
        return false;
    }

    @Override
    protected boolean canDispose() {
        return true;
    }

    private void prepareShader() {

        // The shader is chosen once per instruction, so a changed animationAlgorithm has no effect
        // until onRelease clears glRenderer.
        if (glRenderer == null) {

            String shader;
            String animationAlgorithm = (String) getConfig().get("animationAlgorithm");

            // Switching on a null String throws NullPointerException, so a missing
            // animationAlgorithm fails here; names match case-sensitively.
            switch (animationAlgorithm) {
                case "rain":
                    // Rain: the width is cut into columns 0..0.3, 0.3..0.7 and 0.7..1, each
                    // stretched to the full width with y scaled by the same factor, then shifted
                    // by time and wrapped so the image repeats down each column; x 0.15, y 0.5
                    // maps to x 0.5, y 1.667, which wraps to 0.667 at time 0.
                    shader = "precision highp float;\n" +
                            "\n" +
                            "uniform sampler2D uTextures[QUAD_TEXTURE_COUNT];\n" +
                            "varying highp vec2 vTextCoords[QUAD_TEXTURE_COUNT];\n" +
                            "\n" +
                            "uniform float time; // float value 0...1\n" +
                            "\n" +
                            "#define tex0 uTextures[0]\n" +
                            "#define coord0 vTextCoords[0]\n" +
                            "\n" +
                            "void main() {\n" +
                            "    \n" +
                            "    vec2 coord = coord0.xy;\n" +
                            "    \n" +
                            "    float scale = 1.0;\n" +
                            "    \n" +
                            "    if (coord.x < 0.3) {\n" +
                            "        coord.x /= 0.3;\n" +
                            "        scale /= 0.3;\n" +
                            "    } else if (coord.x < 0.7) {\n" +
                            "        coord.x = (coord.x - 0.3) / 0.4;\n" +
                            "        scale /= 0.4;\n" +
                            "    } else {\n" +
                            "        coord.x = (coord.x - 0.7) / 0.3;\n" +
                            "        scale /= 0.3;\n" +
                            "    }\n" +
                            "    coord.y *= scale;\n" +
                            "    \n" +
                            "    coord.y -= 1.0 * time; // 1.0 is the speed factor\n" +
                            "    \n" +
                            "    if (coord.y > 1.0) {\n" +
                            "        coord.y -= floor(coord.y);\n" +
                            "    } else if (coord.y < 0.0) {\n" +
                            "        coord.y += ceil(coord.y);\n" +
                            "        coord.y = 1.0 - (-1.0 * coord.y);\n" +
                            "    }\n" +
                            "    \n" +
                            "#ifdef IOS\n" +
                            "    gl_FragColor = texture2D(tex0, coord).gbar;\n" +
                            "#else\n" +
                            "    gl_FragColor = texture2D(tex0, coord);\n" +
                            "#endif\n" +
                            "}\n";
                    break;
                case "stretch_distortion":
                    // Stretch distortion: a centre moves along the diagonal from (-0.2,-0.2) at
                    // time 0 to (1.2,1.2) at time 1; offsets from it in -1..1 space are halved
                    // below 0.01 and kept whole beyond 0.4 by smoothstep, magnifying the area
                    // round the moving centre, and samples outside the texture become transparent
                    // black.
                    shader = "precision highp float;\n" +
                            "\n" +
                            "uniform sampler2D uTextures[QUAD_TEXTURE_COUNT];\n" +
                            "varying highp vec2 vTextCoords[QUAD_TEXTURE_COUNT];\n" +
                            "\n" +
                            "uniform float time; // float value 0...1\n" +
                            "\n" +
                            "#define tex0 uTextures[0]\n" +
                            "#define coord0 vTextCoords[0]\n" +
                            "\n" +
                            "void main() {\n" +
                            "    vec2 textureCoordinate = coord0.xy;\n" +
                            "    vec2 center = vec2(time * 1.4 - 0.2);\n" +
                            "    vec2 normCoord = 2.0 * textureCoordinate - 1.0;\n" +
                            "    vec2 normCenter = 2.0 * center - 1.0;\n" +
                            "    normCoord -= normCenter;\n" +
                            "    vec2 s = sign(normCoord);\n" +
                            "    normCoord = abs(normCoord);\n" +
                            "    normCoord = 0.5 * normCoord + 0.5 * smoothstep(0.01, 0.4, normCoord) * normCoord;\n" +
                            "    normCoord = s * normCoord;\n" +
                            "    normCoord += normCenter;\n" +
                            "    vec2 textureCoordinateToUse = normCoord / 2.0 + 0.5;\n" +
                            "    \n" +
                            "    if (textureCoordinateToUse.x < 0.0 || textureCoordinateToUse.x > 1.0 || textureCoordinateToUse.y < 0.0 || textureCoordinateToUse.y > 1.0) {\n" +
                            "        gl_FragColor = vec4(0.0);\n" +
                            "        return;\n" +
                            "    }\n" +
                            "    \n" +
                            "#ifdef IOS\n" +
                            "    gl_FragColor = texture2D(tex0, textureCoordinateToUse).gbar;\n" +
                            "#else\n" +
                            "    gl_FragColor = texture2D(tex0, textureCoordinateToUse);\n" +
                            "#endif\n" +
                            "}\n";
                    break;
                case "spin":
                    // Spin: coordinates are widened about the centre by trueResolution, scaled by
                    // aspectRatio so the turn is round in pixels, rotated by time*2π about the
                    // centre, divided by scaleFactor and mapped back; time 0.25 is a quarter turn,
                    // and anything falling outside 0..1 is transparent black.
                    shader = "precision highp float;\n" +
                            "\n" +
                            "uniform sampler2D uTextures[QUAD_TEXTURE_COUNT];\n" +
                            "varying highp vec2 vTextCoords[QUAD_TEXTURE_COUNT];\n" +
                            "\n" +
                            "uniform float time; // float value 0...1\n" +
                            "uniform float aspectRatio; // texture.width / texture.height\n" +
                            "uniform float scaleFactor; // float 0...1\n" +
                            "uniform vec2 trueResolution;\n" +
                            "\n" +
                            "#define tex0 uTextures[0]\n" +
                            "#define coord0 vTextCoords[0]\n" +
                            "\n" +
                            "#define M_PI 3.14159265358979323846\n" +
                            "\n" +
                            "void main() {\n" +
                            "    vec2 coord = coord0.xy; // 0...1\n" +
                            "    \n" +
                            "    coord = trueResolution * coord - (trueResolution - 1.0) / 2.0;\n" +
                            "    \n" +
                            "    float angle = time * 2.0 * M_PI;\n" +
                            "    float sinFactor = sin(angle);\n" +
                            "    float cosFactor = cos(angle);\n" +
                            "    \n" +
                            "    coord.x *= aspectRatio;\n" +
                            "    \n" +
                            "    coord.y -= 0.5;\n" +
                            "    coord.x -= 0.5 * aspectRatio;\n" +
                            "    \n" +
                            "    mat2 m = mat2(cosFactor, -sinFactor,\n" +
                            "                  sinFactor, cosFactor);\n" +
                            "    \n" +
                            "    coord = m * coord;\n" +
                            "    coord /= scaleFactor;\n" +
                            "    \n" +
                            "    coord.y += 0.5;\n" +
                            "    coord.x += 0.5 * aspectRatio;\n" +
                            "    \n" +
                            "    coord.x /= aspectRatio;\n" +
                            "    \n" +
                            "    if (coord.x < 0.0 || coord.x > 1.0 || coord.y < 0.0 || coord.y > 1.0) {\n" +
                            "        gl_FragColor = vec4(0.0);\n" +
                            "        return;\n" +
                            "    }\n" +
                            "    \n" +
                            "#ifdef IOS\n" +
                            "    gl_FragColor = texture2D(tex0, coord).gbar;\n" +
                            "#else\n" +
                            "    gl_FragColor = texture2D(tex0, coord);\n" +
                            "#endif\n" +
                            "}\n";
                    break;
                case "translation":
                    // Translation: coordinates are divided by 0.9 and moved back by 0.05, so at
                    // zero offset sampling spans -0.05..1.061 and the image sits slightly smaller
                    // than the output; each offset moves it by 1.1 times its value, so ±1 pushes
                    // it fully out of view, and uncovered areas are transparent.
                    shader = "precision highp float;\n" +
                            "\n" +
                            "uniform sampler2D uTextures[QUAD_TEXTURE_COUNT];\n" +
                            "varying highp vec2 vTextCoords[QUAD_TEXTURE_COUNT];\n" +
                            "\n" +
                            "uniform float time; // float value 0...1\n" +
                            "uniform float xOffset; // float value -1...1\n" +
                            "uniform float yOffset; // float value -1...1\n" +
                            "\n" +
                            "#define tex0 uTextures[0]\n" +
                            "#define coord0 vTextCoords[0]\n" +
                            "\n" +
                            "#define M_PI 3.14159265358979323846\n" +
                            "\n" +
                            "void main() {\n" +
                            "    vec2 coord = coord0;\n" +
                            "    \n" +
                            "    coord.x = coord.x / 0.9 - 0.05 - xOffset * 1.1;\n" +
                            "    coord.y = coord.y / 0.9 - 0.05 - yOffset * 1.1;\n" +
                            "    \n" +
                            "    if (coord.x < 0.0 || coord.x > 1.0 || coord.y < 0.0 || coord.y > 1.0) {\n" +
                            "        gl_FragColor = vec4(0.0);\n" +
                            "        return;\n" +
                            "    }\n" +
                            "    \n" +
                            "#ifdef IOS\n" +
                            "    gl_FragColor = texture2D(tex0, coord).gbar;\n" +
                            "#else\n" +
                            "    gl_FragColor = texture2D(tex0, coord);\n" +
                            "#endif\n" +
                            "}\n";
                    break;
                case "flip":
                    // Flip: each coordinate becomes its distance from xFlip or yFlip, which stays
                    // within 0..1 while those values do, so no range check is made; values between
                    // 0 and 1 animate a fold through the image.
                    shader = "precision highp float;\n" +
                            "\n" +
                            "uniform sampler2D uTextures[QUAD_TEXTURE_COUNT];\n" +
                            "varying highp vec2 vTextCoords[QUAD_TEXTURE_COUNT];\n" +
                            "\n" +
                            "uniform float time; // float value 0...1\n" +
                            "uniform float xFlip; // float value 0...1\n" +
                            "uniform float yFlip; // float value 0...1\n" +
                            "\n" +
                            "#define tex0 uTextures[0]\n" +
                            "#define coord0 vTextCoords[0]\n" +
                            "\n" +
                            "void main() {\n" +
                            "    vec2 coord = coord0.xy;\n" +
                            "    \n" +
                            "    coord.x = abs(xFlip - coord.x);\n" +
                            "    coord.y = abs(yFlip - coord.y);\n" +
                            "    \n" +
                            "#ifdef IOS\n" +
                            "    gl_FragColor = texture2D(tex0, coord).gbar;\n" +
                            "#else\n" +
                            "    gl_FragColor = texture2D(tex0, coord);\n" +
                            "#endif\n" +
                            "}\n";
                    break;
                case "gleam":
                    // Gleam: only pixels with alpha above 0 change; each row takes offset = (1 -
                    // y) + gleamOffset, and x within offset-0.3..offset or offset+0.1..offset+0.2
                    // gets RGB raised by 0.4 and alpha 1, giving two diagonal stripes, so
                    // gleamOffset 0 at y 0.5 lights x 0.2..0.5 and 0.6..0.7.
                    shader = "precision highp float;\n" +
                            "\n" +
                            "uniform sampler2D uTextures[QUAD_TEXTURE_COUNT];\n" +
                            "varying highp vec2 vTextCoords[QUAD_TEXTURE_COUNT];\n" +
                            "\n" +
                            "uniform float time; // float value 0...1\n" +
                            "uniform float gleamOffset; // float value -1,2...1,3\n" +
                            "\n" +
                            "#define tex0 uTextures[0]\n" +
                            "#define coord0 vTextCoords[0]\n" +
                            "\n" +
                            "void main() {\n" +
                            "    vec2 coord = coord0.xy;\n" +
                            "    \n" +
                            "#ifdef IOS\n" +
                            "    vec4 color = texture2D(tex0, coord).gbar;\n" +
                            "#else\n" +
                            "    vec4 color = texture2D(tex0, coord);\n" +
                            "#endif\n" +
                            "    \n" +
                            "    if (color.a > 0.0) {\n" +
                            "        float offset = (1.0 - coord.y) + gleamOffset;\n" +
                            "        if (coord.x >= offset - 0.3 && coord.x <= offset ||\n" +
                            "            coord.x >= offset + 0.1 && coord.x <= offset + 0.2) {\n" +
                            "            color = vec4(color.rgb + 0.4, 1.0);\n" +
                            "        }\n" +
                            "    }\n" +
                            "    \n" +
                            "    gl_FragColor = color;\n" +
                            "}\n";
                    break;
                case "cartoon":
                    // Cartoon: keeps only pixels inside a circle round (centerX, centerY), with
                    // everything else transparent; x distances are multiplied by aspectRatio, so
                    // distances are in units of texture height and radius is a fraction of texture
                    // width, giving a 400x300 texture with radius 0.25 a circle 100 px in radius.
                    shader = "precision highp float;\n" +
                            "\n" +
                            "uniform sampler2D uTextures[QUAD_TEXTURE_COUNT];\n" +
                            "varying highp vec2 vTextCoords[QUAD_TEXTURE_COUNT];\n" +
                            "\n" +
                            "uniform float time; // float value 0...1\n" +
                            "uniform float centerX; // float value\n" +
                            "uniform float centerY; // float value\n" +
                            "uniform float radius; // float value\n" +
                            "uniform float aspectRatio; // texture.width / texture.height\n" +
                            "\n" +
                            "#define tex0 uTextures[0]\n" +
                            "#define coord0 vTextCoords[0]\n" +
                            "\n" +
                            "void main() {\n" +
                            "    vec2 coord = coord0.xy;\n" +
                            "    \n" +
                            "    float xComponent = coord.x - centerX;\n" +
                            "    float yComponent = coord.y - centerY;\n" +
                            "    xComponent *= aspectRatio;\n" +
                            "    float r = radius * aspectRatio;\n" +
                            "    \n" +
                            "    vec4 color = vec4(0.0);\n" +
                            "    if (xComponent * xComponent + yComponent * yComponent < r * r) {\n" +
                            "#ifdef IOS\n" +
                            "        color = texture2D(tex0, coord).gbar;\n" +
                            "#else\n" +
                            "        color = texture2D(tex0, coord);\n" +
                            "#endif\n" +
                            "    }\n" +
                            "    \n" +
                            "    gl_FragColor = color;\n" +
                            "}\n";
                    break;
                default:
                    // Any name outside the seven cases, including one in other letter case, stops
                    // here before glRenderer is set.
                    throw new RuntimeException("Unknown animation, can't find shader");
            }

            // The anonymous instruction captures the chosen source as its fragment shader and runs
            // on the renderer's executor.
            glRenderer = new UniformInstruction(getRenderer().getExecutor()) {
                @Override
                protected String getFragmentSource() {
                    return shader;
                }
            };
        }

        // Checked on every call, not only after creation, so an existing instruction that reports
        // itself uninitialized is loaded again.
        if (!glRenderer.isInitialized()) {
            glRenderer.load();
        }
    }
}
