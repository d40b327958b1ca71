/*
 * Allocates a direct float buffer of the given length, backed by four bytes per float in native
 * byte order.
 */
package com.renlenex.picore.temp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class BufferUtils {
   public static FloatBuffer allocateFloatBuffer(int length) {
      ByteBuffer buffer = ByteBuffer.allocateDirect(length * 4);
      buffer.order(ByteOrder.nativeOrder());
      return buffer.asFloatBuffer();
   }
}
