/*
 * Holds one uniform of a GLES 2.0 shader program: its location is looked up once at construction,
 * setValue stores a value, and apply later uploads it with the GL call that matches its type.
 */
package com.renlenex.picore.temp.gles2;

import android.opengl.GLES20;

public class GLUniform {
    public int location;
    public UniformType type;

    private Object value;

    public GLUniform(int program, String name, UniformType type) {
        this.type = type;
        location = GLES20.glGetUniformLocation(program, name);
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * The stored value must already be the type its case casts to (Float, Integer, or a float[]
     * with at least 2 or 3 items), or the cast throws.
     */
    public void apply() {
        switch (type) {
            case f1: {
                GLES20.glUniform1f(location, (float) value);
            } return;
            case i1: {
                GLES20.glUniform1i(location, (int) value);
            } return;
            case fv2: {
                GLES20.glUniform2fv(location, 1, (float[]) value, 0);
            } return;
            case fv3: {
                GLES20.glUniform3fv(location, 1, (float[]) value, 0);
            } return;
        }
    }

    @Override
    public String toString() {
        return "Uniform Location = " + location;
    }

    public enum UniformType {
        i1,
        f1,
        fv2,
        fv3
    }
}
