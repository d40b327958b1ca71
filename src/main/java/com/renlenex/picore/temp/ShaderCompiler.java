/*
 * Creates and compiles an OpenGL ES 2.0 vertex or fragment shader, returning its id, or 0 if
 * creation or compilation fails.
 */
package com.renlenex.picore.temp;

import android.opengl.GLES20;

public class ShaderCompiler {
   public static int currentProgram = -1;

   public ShaderCompiler() {
   }

   public static int compileVertexShader(String shader) {
      return compileShader(35633, shader);
   }

   public static int compileFragmentShader(String shader) {
      return compileShader(35632, shader);
   }

   private static int compileShader(int shaderType, String shaderCode) {
      int shaderId = GLES20.glCreateShader(shaderType);
      if (shaderId == 0) {
         Logger.logError("Could not create new shader.");
         return 0;
      } else {
         GLES20.glShaderSource(shaderId, shaderCode);
         GLES20.glCompileShader(shaderId);
         int[] compiled = new int[1];
         // Reads the compile status; on failure the source and info log are logged and the shader
         // is deleted before 0 is returned.
         GLES20.glGetShaderiv(shaderId, 35713, compiled, 0);
         if (compiled[0] == 0) {
            Logger.logError("Results of compiling source:\n" + shaderCode + "\n:" + GLES20.glGetShaderInfoLog(shaderId));
            GLES20.glDeleteShader(shaderId);
            shaderId = 0;
         }

         return shaderId;
      }
   }
}
