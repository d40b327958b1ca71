/*
 * A quad instruction that keeps GLUniform objects by name and applies every one on each
 * uploadAndBind, after the superclass binds. setUniform loads the program first if needed, so a
 * new uniform is created against a built program.
 */
package com.renlenex.picore.rendering;

import com.renlenex.picore.temp.ExecutorBase;
import com.renlenex.picore.temp.Logger;
import com.renlenex.picore.temp.gles2.GLUniform;

import java.util.HashMap;

public abstract class UniformInstruction extends GLQuadInstruction {

    private HashMap<String, GLUniform> uniforms = new HashMap<>();

    public UniformInstruction(ExecutorBase taskQueue) {
        super(taskQueue);

    }

    @Override
    public void load() {
        super.load();
    }

    @Override
    public void uploadAndBind() {
        super.uploadAndBind();

        for (GLUniform uniform : uniforms.values()) {
            uniform.apply();
        }

        Logger.logWarning("uniform update");
    }

    public void setUniform(String name, Object value, GLUniform.UniformType type) {

        if (!isInitialized()) {
            load();
        }

        // An existing entry keeps the type and program it was created with; only its value is
        // replaced. An unknown name gets a new GLUniform bound to the current program.
        if (uniforms.containsKey(name)) {
            uniforms.get(name).setValue(value);
        } else {
            GLUniform uniform = new GLUniform(program, name, type);
            uniform.setValue(value);

            uniforms.put(name, uniform);
            Logger.logWarning("Adding uniform to effect instruction");
        }

    }

    @Override
    protected abstract String getFragmentSource();
}
