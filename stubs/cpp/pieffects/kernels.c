/*
 * Stand-in for the image kernels of libpieffects that the library effects call (the *4buf family and
 * the GL/context helpers beside them). Their source is not part of this project; each function here
 * only writes the input image into the output image (or, for GL and scratch-data helpers, does
 * nothing and answers a plain value) so that each effect's own Java runs to its end. Linked into
 * libpieffects by build-res.sh.
 */
#include <jni.h>
#include <string.h>

/* Copies in's bytes into out (as many as both hold); in == out or a missing buffer copies nothing. */
static void copy_image(JNIEnv *env, jobject in, jobject out) {
    if (in == NULL || out == NULL) return;
    void *src = (*env)->GetDirectBufferAddress(env, in);
    void *dst = (*env)->GetDirectBufferAddress(env, out);
    jlong n = (*env)->GetDirectBufferCapacity(env, in), m = (*env)->GetDirectBufferCapacity(env, out);
    if (src == NULL || dst == NULL || src == dst) return;
    memcpy(dst, src, (size_t) (n < m ? n : m));
}

/* AcquarellEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_AcquarellEffect_acquarello4buf(JNIEnv *env,
        jclass cls, jobject inbuffer, jobject outbuffer, jint inwidth, jint inheight, jint width, jint height,
        jint n, jint factor, jint low, jint linearDirection, jboolean isMultiThread, jint taskId) {
    copy_image(env, inbuffer, outbuffer);
}

/* AutoColorCorrectionEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_AutoColorCorrectionEffect_autoColorCorrection4buf(JNIEnv *env,
        jclass cls, jobject ibuffer, jobject obuffer, jint framew, jint frameh, jint texw, jint texh,
        jint fade, jboolean isImage, jint taskId) {
    copy_image(env, ibuffer, obuffer);
}

/* BWHDREffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_BWHDREffect_saturate4buf(JNIEnv *env, jclass cls,
        jobject ibuffer, jobject obuffer, jint framew, jint frameh, jint texw, jint texh, jint fade) {
    copy_image(env, ibuffer, obuffer);
}

/* Bathroom1Effect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_Bathroom1Effect_bathroom14buf(JNIEnv *env,
        jclass cls, jobject ibuffer, jobject obuffer, jint framew, jint frameh, jint texw, jint texh) {
    copy_image(env, ibuffer, obuffer);
}

/* Bathroom2Effect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_Bathroom2Effect_bathroom24buf(JNIEnv *env,
        jclass cls, jobject ibuffer, jobject obuffer, jint framew, jint frameh, jint texw, jint texh, jfloat x,
        jfloat y, jfloat radius) {
    copy_image(env, ibuffer, obuffer);
}

/* BlackAndWhiteEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_BlackAndWhiteEffect_bw4buf(JNIEnv *env, jclass cls,
        jobject ibuffer, jobject obuffer, jint framew, jint frameh, jint texw, jint texh, jint mode, jint fade,
        jboolean isImage, jint taskId) {
    copy_image(env, ibuffer, obuffer);
}

/* BleachingEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_BleachingEffect_bleaching4buf(JNIEnv *env,
        jclass cls, jobject ibuffer, jobject obuffer, jint framew, jint frameh, jint texw, jint texh,
        jobject texture_buffer, jint texture_w, jint texture_h, jint lines, jint brightness, jint contrast,
        jint fade, jboolean isImage, jint taskId) {
    copy_image(env, ibuffer, obuffer);
}

/* BlemishFixEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_BlemishFixEffect_blemishfix4buf(JNIEnv *env,
        jclass cls, jobject ibuffer, jobject obuffer, jint framew, jint frameh, jint texw, jint texh,
        jintArray x, jintArray y, jintArray radius, jintArray strength, jint n, jint fade, jboolean isImage,
        jint taskId) {
    copy_image(env, ibuffer, obuffer);
}

/* CaricatureEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_CaricatureEffect_caricature4buf(JNIEnv *env,
        jclass cls, jobject ibuffer, jobject obuffer, jint framew, jint frameh, jint texw, jint texh, jfloat x,
        jfloat y, jfloat radius, jboolean isImage, jint taskId) {
    copy_image(env, ibuffer, obuffer);
}

/* CartoonizerEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_CartoonizerEffect_cartoonizer4buf(JNIEnv *env,
        jclass cls, jobject ibuffer, jobject obuffer, jint framew, jint frameh, jint texw, jint texh,
        jint maskscale, jint maskexp, jint magicexp, jint magicscale, jint median, jint fade, jboolean isImage,
        jint taskId) {
    copy_image(env, ibuffer, obuffer);
}

/* CineramaEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_CineramaEffect_cinerama4buf(JNIEnv *env, jclass cls,
        jobject ibuffer, jobject obuffer, jint framew, jint frameh, jint texw, jint texh, jint fade,
        jboolean isImage, jint taskId) {
    copy_image(env, ibuffer, obuffer);
}

/* ColorEyeEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_ColorEyeEffect_coloreye4buf(JNIEnv *env, jclass cls,
        jobject input, jobject output, jint Iw, jint Ih, jint Ow, jint Oh, jfloat _hue, jfloat _saturation,
        jintArray _x, jintArray _y, jfloatArray _rad, jint _numPoints, jboolean usePadding, jint nativeTaskID) {
    copy_image(env, input, output);
}

/* ColorGridEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_ColorGridEffect_colorgrid4buf(JNIEnv *env,
        jclass cls, jobject input, jobject output, jint Iw, jint Ih, jint Ow, jint Oh, jint degree,
        jint thickness, jint dissolveperc, jint rotationDegree, jboolean usePadding, jint nativeTaskID) {
    copy_image(env, input, output);
}

/* ColorReplaceEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_ColorReplaceEffect_colorReplace4buf(JNIEnv *env,
        jclass cls, jobject inBuffer, jobject outBuffer, jint inWidth, jint inHeight, jint outWidth,
        jint outHeight, jint minHue1, jint maxHue1, jint selectedHue1, jint replaceHue1, jint minHue2,
        jint maxHue2, jint selectedHue2, jint replaceHue2, jint minHue3, jint maxHue3, jint selectedHue3,
        jint replaceHue3, jint mode, jboolean useSSE2, jint taskID) {
    copy_image(env, inBuffer, outBuffer);
}

/* ColorSplashEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_ColorSplashEffect_colorSplash4buf(JNIEnv *env,
        jclass cls, jobject src, jobject dst, jint srcWidth, jint srcHeight, jint dstWidth, jint dstHeight,
        jint offset1Low, jint offset1High, jint offset2Low, jint offset2High, jint offset3Low,
        jint offset3High, jint mode, jint negative, jboolean wait, jint taskPointer) {
    copy_image(env, src, dst);
}

/* ColoredDotsEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_ColoredDotsEffect_coloreddots4buf(JNIEnv *env,
        jclass cls, jobject src, jobject dst, jint srcWidth, jint srcHeight, jint dstWidth, jint dstHeight,
        jfloat size, jboolean centerToImage, jint hue, jint saturation, jint screen, jint fillColor, jint fade,
        jboolean unpremult, jint taskPointer) {
    copy_image(env, src, dst);
}

/* ComicBoomEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_ComicBoomEffect_comicboom4buf(JNIEnv *env,
        jclass cls, jobject src, jobject dst, jint srcWidth, jint srcHeight, jint dstWidth, jint dstHeight,
        jobject lut, jint lutWidth, jint lutHeight, jint lineThickness, jint crossingLines, jint type,
        jboolean unpremult, jint taskPointer) {
    copy_image(env, src, dst);
}

/* ContoursEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_ContoursEffect_contours4buf(JNIEnv *env, jclass cls,
        jobject inBuff, jobject outBuff, jint inW, jint inH, jint outW, jint outH, jint level, jint mode,
        jint pixSize, jint blur, jboolean useAsm, jint taskId) {
    copy_image(env, inBuff, outBuff);
}

/* ConvolutionEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_ConvolutionEffect_convolution4buf(JNIEnv *env,
        jclass cls, jobject inBuff, jobject outBuff, jint inW, jint inH, jint outW, jint outH, jint bias,
        jint fade, jfloat scaleEdge) {
    copy_image(env, inBuff, outBuff);
}

/* CrossProcessEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_CrossProcessEffect_crossprocess4buf(JNIEnv *env,
        jclass cls, jobject inBuff, jobject outBuff, jint inW, jint inH, jint outW, jint outH, jint type,
        jint blur, jboolean useAsm, jint taskId) {
    copy_image(env, inBuff, outBuff);
}

/* CrossProcessingEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_CrossProcessingEffect_crossprocessing4buf(JNIEnv *env,
        jclass cls, jobject inBuff, jobject outBuff, jint inW, jint inH, jint outW, jint outH,
        jdouble contrast, jdouble amount, jint type, jint blur, jboolean useAsm, jint taskId) {
    copy_image(env, inBuff, outBuff);
}

/* CylinderMirroring */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_CylinderMirroring_cylindermirror4buf(JNIEnv *env,
        jclass cls, jobject inBuff, jobject outBuff, jint inW, jint inH, jint outW, jint outH) {
    copy_image(env, inBuff, outBuff);
}

/* DispersionEffect */
JNIEXPORT jint JNICALL Java_com_renlenex_pieffects_effect_DispersionEffect_dispersion(JNIEnv *env, jclass cls,
        jint iTexId, jint oTexId, jobject iColorBuf, jint iW, jint iH, jint oW, jint oH, jint dir,
        jboolean autoDir, jint stretch, jint rot, jint size, jint shape, jint fill, jlong ctx, jint taskId) {
    return dir;
}
JNIEXPORT jlong JNICALL Java_com_renlenex_pieffects_effect_DispersionEffect_dispersionContextCreate(JNIEnv *env,
        jclass cls) {
    return 1;
}
JNIEXPORT jboolean JNICALL Java_com_renlenex_pieffects_effect_DispersionEffect_dispersionContextDelete(JNIEnv *env,
        jclass cls, jlong ctx) {
    return JNI_TRUE;
}

/* DuskEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_DuskEffect_dusk4buf(JNIEnv *env, jclass cls,
        jobject inBuff, jobject outBuff, jint inW, jint inH, jint outW, jint outH, jint vignetType,
        jfloat amount, jboolean useAsm, jint taskId) {
    copy_image(env, inBuff, outBuff);
}

/* Effect12 */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_Effect12_effect124buf(JNIEnv *env, jclass cls,
        jobject src, jobject dst, jint width1, jint height1, jint width2, jint height2, jint mode,
        jboolean useOpenCL, jint taskId) {
    copy_image(env, src, dst);
}

/* Effect13 */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_Effect13_effect134buf(JNIEnv *env, jclass cls,
        jobject src, jobject dst, jint width1, jint height1, jint width2, jint height2, jint mode,
        jboolean useOpenCL, jint taskId) {
    copy_image(env, src, dst);
}

/* Effect14 */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_Effect14_effect144buf(JNIEnv *env, jclass cls,
        jobject src, jobject dst, jint width1, jint height1, jint width2, jint height2, jint mode,
        jboolean useOpenCL, jint taskId) {
    copy_image(env, src, dst);
}

/* Effect24 */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_Effect24_effect244buf(JNIEnv *env, jclass cls,
        jobject src, jobject dst, jint width1, jint height1, jint width2, jint height2, jint mode,
        jboolean useOpenCL, jint taskId) {
    copy_image(env, src, dst);
}

/* Effect4 */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_Effect4_effect44buf(JNIEnv *env, jclass cls,
        jobject src, jobject dst, jint width1, jint height1, jint width2, jint height2, jint mode,
        jboolean useOpenCL, jint taskId) {
    copy_image(env, src, dst);
}

/* Effect40 */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_Effect40_effect404buf(JNIEnv *env, jclass cls,
        jobject src, jobject dst, jint width1, jint height1, jint width2, jint height2, jint mode,
        jboolean useOpenCL, jint taskId) {
    copy_image(env, src, dst);
}

/* Effect7 */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_Effect7_effect74buf(JNIEnv *env, jclass cls,
        jobject src, jobject dst, jint width1, jint height1, jint width2, jint height2, jint mode,
        jboolean useOpenCL, jint taskId) {
    copy_image(env, src, dst);
}

/* EmbossEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_EmbossEffect_emboss4buf(JNIEnv *env, jclass cls,
        jobject input, jobject output, jint w_in, jint h_in, jint w_out, jint h_out, jint bias, jint fade,
        jfloat scaleFactor) {
    copy_image(env, input, output);
}

/* Fattal1Effect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_Fattal1Effect_fattal4buf(JNIEnv *env, jclass cls,
        jobject src, jobject dst, jint width1, jint height1, jint width2, jint height2, jdouble alpha,
        jdouble beta, jdouble saturation, jdouble noise, jint mode, jint flag1, jint flag2, jint fade,
        jboolean useOpenCL, jint taskId) {
    copy_image(env, src, dst);
}

/* FilmEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_FilmEffect_film4buf(JNIEnv *env, jclass cls,
        jobject buffer, jobject output, jint width, jint height, jint gamma, jint numThreads, jfloat min_input,
        jfloat max_input, jfloat min_output, jfloat max_output, jfloat nr, jint strip, jint binWidth) {
    copy_image(env, buffer, output);
}

/* FocalZoomEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_FocalZoomEffect_focalzoom4buf(JNIEnv *env,
        jclass cls, jobject buffer, jobject output, jint width, jint height, jint gamma, jint numThreads,
        jint ng_mode, jint mldist, jint mlx, jint mly, jint mlruba, jint mellen, jint mball,
        jboolean multiThread, jint taskId) {
    copy_image(env, buffer, output);
}

/* GrannysPaperEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_GrannysPaperEffect_grannyspaper4buf(JNIEnv *env,
        jclass cls, jobject buffer, jobject output, jint width, jint height, jint gamma, jint numThreads,
        jobject texture3, jint texture3Width, jint texture3Height, jobject texture1, jint texture1Width,
        jint texture1Height, jint st_curve, jint centerx, jint centery, jint b_strip, jboolean multiThread,
        jint taskId) {
    copy_image(env, buffer, output);
}

/* HDREffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_HDREffect_hdr4buf(JNIEnv *env, jclass cls,
        jobject buffer, jobject output, jint width, jint height, jint gamma, jint numThreads, jint st_curve,
        jdouble strength_theta, jdouble edge_enhance_theta, jint conversion_type, jint centerx,
        jboolean multiThread, jint taskId) {
    copy_image(env, buffer, output);
}

/* HalftoneDotsEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_HalftoneDotsEffect_halftonedots4buf(JNIEnv *env,
        jclass cls, jobject buffer, jobject output, jint width, jint height, jint gamma, jint numThreads,
        jint st_curve, jint centerx, jint centery, jboolean multiThread, jint taskId) {
    copy_image(env, buffer, output);
}

/* HolgaOneEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_HolgaOneEffect_holgaart4buf(JNIEnv *env, jclass cls,
        jobject buffer, jobject output, jint width, jint height, jint gamma, jint numThreads, jint st_curve,
        jint centerx, jint centery, jobject holetexture, jint texture_width, jint texture_height,
        jint hole_mode, jboolean multiThread, jint taskId) {
    copy_image(env, buffer, output);
}

/* HolgaTwoEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_HolgaTwoEffect_holgaart14buf(JNIEnv *env, jclass cls,
        jobject buffer, jobject output, jint width, jint height, jint gamma, jint numThreads, jint st_curve,
        jint centerx, jint centery, jboolean multiThread, jint taskId) {
    copy_image(env, buffer, output);
}

/* HueEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_HueEffect_hue4buf(JNIEnv *env, jclass cls,
        jobject input, jobject output, jint inputWidth, jint inputHeight, jfloat level, jboolean writeAlpha,
        jint taskID) {
    copy_image(env, input, output);
}

/* InterweavingStripsEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_InterweavingStripsEffect_interweavingstrips4buf(JNIEnv *env,
        jclass cls, jobject input, jobject output, jint inputW, jint inputH, jint outputW, jint outputH,
        jint stripWidth, jint gapWidth, jint bgLightness, jint angle, jboolean writeAlpha, jint taskID) {
    copy_image(env, input, output);
}

/* InvertEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_InvertEffect_invert4buf(JNIEnv *env, jclass cls,
        jobject input, jobject output, jint inputWidth, jint inputHeight, jfloat baseValue, jfloat intensity,
        jboolean threeD, jboolean writeAlpha, jint taskID) {
    copy_image(env, input, output);
}

/* LensBlurEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_LensBlurEffect_lensblur4buf(JNIEnv *env, jclass cls,
        jobject input, jobject output, jint inputWidth, jint inputHeight, jint outputW, jint outputH,
        jint fadeLevel, jint lightLevel, jint threshold, jint radius, jint mode, jint multiplier,
        jboolean source, jint taskID) {
    copy_image(env, input, output);
}

/* LomoEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_LomoEffect_lomo4buf(JNIEnv *env, jclass cls,
        jobject input, jobject output, jint inputW, jint inputH, jint outputW, jint outputH, jdouble vignette,
        jdouble contrast, jdouble amount, jint modeValue, jint options, jboolean writeAlpha, jint taskID) {
    copy_image(env, input, output);
}

/* MirrorEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_MirrorEffect_mirrors4buf(JNIEnv *env, jclass cls,
        jobject in, jobject out, jint originalImageWidth, jint originalImageHeight, jint scaledImageWidth,
        jint scaledImageHeight, jint invertMode, jint reflectionMode, jint offset) {
    copy_image(env, in, out);
}

/* MotionBlurEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_MotionBlurEffect_motionblur4buf(JNIEnv *env,
        jclass cls, jobject in, jobject out, jint originalImageWidth, jint originalImageHeight,
        jint scaledImageWidth, jint scaledImageHeight, jint r, jint a, jboolean bc, jint hue, jint saturation,
        jint value, jint gs, jint fillOption, jboolean opt, jint instanceId) {
    copy_image(env, in, out);
}

/* NeonColaEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_NeonColaEffect_neoncola4buf(JNIEnv *env, jclass cls,
        jobject srcB, jobject dstB, jint srcW, jint srcH, jint dstW, jint dstH, jint spectrum, jint amount,
        jint fade, jint adjH, jboolean adjustASpect, jint taskId) {
    copy_image(env, srcB, dstB);
}

/* NoiseReductionEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_NoiseReductionEffect_pyramidnoisereduction4buf(JNIEnv *env,
        jclass cls, jobject srcB, jobject dstB, jint srcW, jint srcH, jint dstW, jint dstH, jfloat strength,
        jfloat oldPhotosEnchancement, jfloat exposureWeight, jfloat underExposureChangeWeight,
        jfloat flatAreaAmount, jint preWhite, jboolean adjustASpect, jint taskId) {
    copy_image(env, srcB, dstB);
}

/* OilEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_OilEffect_oil4buf(JNIEnv *env, jclass cls,
        jobject srcB, jobject dstB, jint srcW, jint srcH, jint dstW, jint dstH, jint fade,
        jfloat paintIntensity, jboolean adjustASpect, jint taskId) {
    copy_image(env, srcB, dstB);
}

/* OilPainting */
JNIEXPORT jlong JNICALL Java_com_renlenex_pieffects_effect_OilPainting_oilpaintingContextCreate(JNIEnv *env,
        jclass cls, jlong contextHandle) {
    return 1;
}
JNIEXPORT jboolean JNICALL Java_com_renlenex_pieffects_effect_OilPainting_oilpaintingContextDelete(JNIEnv *env,
        jclass cls, jlong contextHandle) {
    return JNI_TRUE;
}
JNIEXPORT jboolean JNICALL Java_com_renlenex_pieffects_effect_OilPainting_oilpaintingContextGetFloatSupportInfo(JNIEnv *env,
        jclass cls, jlong contextHandle, jintArray supportInfo) {
    return JNI_FALSE;
}
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_OilPainting_oilpaintingGL(JNIEnv *env, jclass cls,
        jobject src, jint w, jint h, jint inputFormat, jint inputType, jint pretransformTexture,
        jint textureType, jint format, jfloat strength, jfloat smoothness, jfloat gaussianAngle, jfloat shock,
        jfloat shockPower, jlong contextHandle, jboolean autoTimeLimit, jint taskID) {
}
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_OilPainting_oilpaintingTfm(JNIEnv *env, jclass cls,
        jobject srcB, jint srcW, jint srcH, jint inputTexture, jint pretransformTexture, jint tmpFloatTexture,
        jfloat strength, jlong contextHandle, jboolean autoTimeLimit, jint taskID) {
}
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_OilPainting_oilpaintingShock(JNIEnv *env, jclass cls,
        jint srcW, jint srcH, jint inputTexture, jint pretransformTexture, jint textureType, jfloat shock,
        jfloat shockPower, jlong contextHandle, jboolean autoTimeLimit, jint taskID) {
}
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_OilPainting_oilpaintingStGauss(JNIEnv *env,
        jclass cls, jint srcW, jint srcH, jint inputTexture, jint pretransformTexture, jint textureType,
        jfloat smoothness, jfloat gaussianAngle, jlong contextHandle, jboolean autoTimeLimit, jint taskID) {
}
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_OilPainting_oilpainting(JNIEnv *env, jclass cls,
        jobject srcB, jobject dstB, jint srcW, jint srcH, jint dstW, jint dstH, jfloat strength,
        jfloat smoothness, jfloat gaussianAngle, jfloat shock, jfloat shockPower, jlong contextHandle,
        jboolean autoTimeLimit, jint taskID) {
    copy_image(env, srcB, dstB);
}

/* OrtonEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_OrtonEffect_orton4buf(JNIEnv *env, jclass cls,
        jobject src, jobject dst, jint srcWidth, jint srcHeight, jint dstWidth, jint dstHeight, jint blurSize,
        jint softness, jint alpha, jint mode, jboolean intersection, jint taskID) {
    copy_image(env, src, dst);
}

/* PastelEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_PastelEffect_pastelperfect4buf(JNIEnv *env,
        jclass cls, jobject src, jobject dst, jint srcWidth, jint srcHeight, jint dstWidth, jint dstHeight,
        jobject mask, jint maskWidth, jint maskHeight, jint lines, jint brightness, jint contrast, jint mode,
        jboolean intersection, jint taskID) {
    copy_image(env, src, dst);
}

/* PencilEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_PencilEffect_pencil4buf(JNIEnv *env, jclass cls,
        jobject input, jobject output, jint inputWidth, jint inputHeight, jint outputWidth, jint outputHeight,
        jfloat amount, jfloat length, jfloat details, jint fade, jboolean sync, jint taskID) {
    copy_image(env, input, output);
}
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_PencilEffect_pencilCalculateOrientations(JNIEnv *env,
        jclass cls, jobject input, jint width, jint height, jobject orientations, jboolean sync, jint taskID) {
}
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_PencilEffect_pencilCalculateStrokes(JNIEnv *env,
        jclass cls, jobject orientations, jint width, jint height, jobject strokes, jfloat length,
        jfloat details, jboolean sync, jint taskID) {
}
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_PencilEffect_pencilDrawStrokes(JNIEnv *env,
        jclass cls, jobject strokes, jobject dst, jint width, jint height, jfloat amount, jboolean sync,
        jint taskID) {
}

/* PixelizeEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_PixelizeEffect_pixelize4buf(JNIEnv *env, jclass cls,
        jobject src, jobject dst, jint srcWidth, jint srcHeight, jint dstWidth, jint dstHeight, jint blockSize,
        jboolean intersection, jint taskID) {
    copy_image(env, src, dst);
}

/* PolygonizeEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_PolygonizeEffect_polygonize4buf(JNIEnv *env,
        jclass cls, jobject src, jobject dst, jint srcWidth, jint srcHeight, jint dstWidth, jint dstHeight,
        jfloat density, jint fade, jboolean intersection, jint taskID) {
    copy_image(env, src, dst);
}

/* PopartEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_PopartEffect_popart4buf(JNIEnv *env, jclass cls,
        jobject src, jobject dst, jint srcWidth, jint srcHeight, jint dstWidth, jint dstHeight, jfloat lineHue,
        jfloat neutralHue, jfloat vectorHue, jfloat halfToneHue, jfloat saturation, jint n_halftones,
        jint mode, jboolean intersection, jint taskIDisList) {
    copy_image(env, src, dst);
}
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_PopartEffect_popart24buf(JNIEnv *env, jclass cls,
        jobject src, jobject dst, jint srcWidth, jint srcHeight, jint dstWidth, jint dstHeight, jfloat lineHue,
        jfloat neutralHue, jfloat vectorHue, jfloat halfToneHue, jfloat saturation, jfloat n_halftones,
        jint mode, jint blendMode, jboolean intersection, jint taskIDisList) {
    copy_image(env, src, dst);
}

/* PopartUnitedColorsEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_PopartUnitedColorsEffect_popartunitedcolors4buf(JNIEnv *env,
        jclass cls, jobject src, jobject dst, jint srcWidth, jint srcHeight, jint dstWidth, jint dstHeight,
        jint mode1, jint color11, jint color21, jint mode2, jint color12, jint color22, jint mode3,
        jint color13, jint color23, jint mode4, jint color14, jint color24, jint fade, jint halftone_mode,
        jboolean intersection, jint taskIDisList) {
    copy_image(env, src, dst);
}

/* PosterizeEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_PosterizeEffect_posterize4buf(JNIEnv *env,
        jclass cls, jobject src, jobject dst, jint rect_w, jint rect_h, jint src_w, jint src_h, jint colors,
        jint space, jint flags, jboolean blocking, jint taskId) {
    copy_image(env, src, dst);
}

/* RadialBlurEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_RadialBlurEffect_radialblur4buf(JNIEnv *env,
        jclass cls, jobject src, jobject dst, jint rect_w, jint rect_h, jint src_w, jint src_h,
        jfloat fixHeight, jfloat nADD, jfloat nMUL, jfloat nCenterX, jfloat nCenterY, jboolean blocking,
        jint taskId) {
    copy_image(env, src, dst);
}

/* SeafoamLightCrossEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_SeafoamLightCrossEffect_seafoamlightcross4buf(JNIEnv *env,
        jclass cls, jobject src, jobject dst, jint rect_w, jint rect_h, jint src_w, jint src_h, jint flags,
        jboolean blocking, jint TaskID) {
    copy_image(env, src, dst);
}

/* SelectiveAdjustEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_SelectiveAdjustEffect_selectiveAdjustment(JNIEnv *env,
        jclass cls, jobject fromBuffer, jobject intoBuffer, jint w, jint h, jobjectArray compareBuffers,
        jintArray centerXs, jintArray centerYs, jintArray radiuses, jfloatArray brightness,
        jfloatArray contrast, jfloatArray saturation, jfloatArray hue, jfloatArray shadows,
        jfloatArray highlights, jfloatArray temp, jint size, jint tollerance, jint taskId) {
    copy_image(env, fromBuffer, intoBuffer);
}
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_SelectiveAdjustEffect_calculateSelectiveAdjustmentMask(JNIEnv *env,
        jclass cls, jobject fromBuffer, jobject intoBuffer, jint w, jint h, jint activePoint,
        jintArray centerXs, jintArray centerYs, jintArray radiuses, jobjectArray compareBuffers, jint size,
        jint tollerance, jint taskId) {
    copy_image(env, fromBuffer, intoBuffer);
}
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_SelectiveAdjustEffect_convertRGBtoLAB(JNIEnv *env,
        jclass cls, jobject src, jobject dst, jint rect_w, jint rect_h, jboolean flags, jint taskId) {
    copy_image(env, src, dst);
}
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_SelectiveAdjustEffect_calculateSelectedLab(JNIEnv *env,
        jclass cls, jobject labBuffer, jintArray centerXs, jintArray centerYs, jint centerSize, jint w, jint h,
        jfloat q, jfloatArray l, jfloatArray a, jfloatArray b) {
}
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_SelectiveAdjustEffect_calculateDistancesData(JNIEnv *env,
        jclass cls, jobject fromBuffer, jobject intoBuffer, jfloatArray selectedLab, jint w, jint h) {
}

/* SepiaEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_SepiaEffect_sepia4buf(JNIEnv *env, jclass cls,
        jobject src, jobject dst, jint rect_w, jint rect_h, jint src_w, jint src_h, jint alpha) {
    copy_image(env, src, dst);
}

/* SharpenDodgerEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_SharpenDodgerEffect_sharpendodger4buf(JNIEnv *env,
        jclass cls, jobject input, jobject output, jint inWidth, jint inHeight, jint outWidth, jint outHeight,
        jint mip, jboolean fillMip, jint taskId) {
    copy_image(env, input, output);
}

/* ShearEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_ShearEffect_shear(JNIEnv *env, jclass cls,
        jobject input, jobject output, jint inWidth, jint inHeight, jfloat angle, jfloat size,
        jfloat scaleFactor, jint shape, jboolean needAdjustToSRGB, jint taskId) {
    copy_image(env, input, output);
}

/* SketchUp */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_SketchUp_sketchup4buf(JNIEnv *env, jclass cls,
        jobject input, jobject output, jint inWidth, jint inHeight, jint outWidth, jint outHeight,
        jobject texture, jint textWidth, jint textHeight, jint lines, jint brightness, jint contrast, jint mip,
        jboolean fillMip, jint taskId) {
    copy_image(env, input, output);
}

/* SketcherEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_SketcherEffect_sketcher4buf(JNIEnv *env, jclass cls,
        jobject input, jobject output, jint inWidth, jint inHeight, jint outWidth, jint outHeight, jint mask1,
        jint mask2, jint magic1, jint magic2, jint color1, jint color2, jint mode, jint mip, jboolean fillMip,
        jint taskId) {
    copy_image(env, input, output);
}

/* SmartBlurEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_SmartBlurEffect_smartblur4buf(JNIEnv *env,
        jclass cls, jobject input, jobject output, jint inWidth, jint inHeight, jint outWidth, jint outHeight,
        jint maxBlur, jint hardness, jint mip, jboolean fillMip, jint taskId) {
    copy_image(env, input, output);
}

/* SnowEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_SnowEffect_snow(JNIEnv *env, jclass cls,
        jint textureId, jint width, jint height, jobject flakes, jint size, jint intencity, jint time,
        jint angle, jint len, jlong contextHandle, jint taskId) {
}
JNIEXPORT jlong JNICALL Java_com_renlenex_pieffects_effect_SnowEffect_snowContextCreate(JNIEnv *env,
        jclass cls) {
    return 1;
}
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_SnowEffect_snowGenerateRandomFlakes(JNIEnv *env,
        jclass cls, jobject dst, jint width, jint height, jint taskId) {
}
JNIEXPORT jboolean JNICALL Java_com_renlenex_pieffects_effect_SnowEffect_snowContextDelete(JNIEnv *env,
        jclass cls, jlong contextHandle) {
    return JNI_TRUE;
}

/* SoftenEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_SoftenEffect_soften4buf(JNIEnv *env, jclass cls,
        jobject input, jobject output, jint inWidth, jint inHeight, jint outWidth, jint outHeight, jint blur,
        jint mip, jboolean fillMip, jint taskId) {
    copy_image(env, input, output);
}

/* SolarizationEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_SolarizationEffect_solarizationFilter(JNIEnv *env,
        jclass cls, jobject src, jobject dest, jint width, jint height) {
    copy_image(env, src, dest);
}

/* StencilerEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_StencilerEffect_stenciler4buf(JNIEnv *env,
        jclass cls, jobject input, jobject output, jint inWidth, jint inHeight, jint outWidth, jint outHeight,
        jdouble vignette, jint median, jint intencity, jdouble gamma, jint color, jobject texture,
        jint textureWidth, jint textureHeight, jint mip, jboolean fillMip, jint taskId) {
    copy_image(env, input, output);
}

/* SunlesstanEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_SunlesstanEffect_sunlesstan4buf(JNIEnv *env,
        jclass cls, jobject in, jobject out, jint iW, jint iH, jint oW, jint oH, jint mode, jint memoryLimit,
        jboolean sameThreadUse, jint priority) {
    copy_image(env, in, out);
}

/* SwirledEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_SwirledEffect_swirled4buf(JNIEnv *env, jclass cls,
        jobject inPixels, jobject outPixels, jint iW, jint iH, jint oW, jint oH, jfloat x, jfloat y,
        jfloat radius, jfloat theta, jboolean use_mipmap, jint texture_id) {
    copy_image(env, inPixels, outPixels);
}

/* TeethWhitenEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_TeethWhitenEffect_teethwhiten(JNIEnv *env,
        jclass cls, jobject in, jobject out, jint w, jint h, jint alpha, jboolean newBuffer, jint tid) {
    copy_image(env, in, out);
}

/* TintsAndTemperature */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_TintsAndTemperature_tintandtemperature4buf(JNIEnv *env,
        jclass cls, jobject in, jobject out, jint iW, jint iH, jint oW, jint oH, jfloat tint,
        jfloat temperature, jint memoryLimit, jboolean sameThreadUse, jint priority) {
    copy_image(env, in, out);
}

/* TinyPlanetEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_TinyPlanetEffect_tinyPlanet4buf(JNIEnv *env,
        jclass cls, jobject in, jobject out, jint iW, jint iH, jfloat zoom, jint memoryLimit,
        jboolean sameThreadUse, jint priority) {
    copy_image(env, in, out);
}

/* TranquilEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_TranquilEffect_tranquil4buf(JNIEnv *env, jclass cls,
        jobject in, jobject out, jint iW, jint iH, jint oW, jint oH, jint contrast, jint bright,
        jint memoryLimit, jboolean sameThreadUse, jint priority) {
    copy_image(env, in, out);
}

/* UnitedColors */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_UnitedColors_unitedcolors4buf(JNIEnv *env,
        jclass cls, jobject in, jobject out, jint iW, jint iH, jint oW, jint oH, jint mode, jint color1,
        jint color2, jint memoryLimit, jboolean sameThreadUse, jint priority) {
    copy_image(env, in, out);
}

/* VignetteEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_VignetteEffect_vignette4buf(JNIEnv *env, jclass cls,
        jobject in, jobject out, jint iW, jint iH, jint oW, jint oH, jint color, jint radius, jint mode,
        jint memoryLimit, jboolean sameThreadUse, jint priority) {
    copy_image(env, in, out);
}

/* VignetteOrchidEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_VignetteOrchidEffect_vignetteorchid4buf(JNIEnv *env,
        jclass cls, jobject in, jobject out, jint iW, jint iH, jint oW, jint oH, jint memoryLimit,
        jboolean sameThreadUse, jint priority) {
    copy_image(env, in, out);
}

/* VintageEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_VintageEffect_vintage4buf(JNIEnv *env, jclass cls,
        jobject in, jobject out, jint iW, jint iH, jint oW, jint oH, jdouble amount, jint mode,
        jint memoryLimit, jboolean sameThreadUse, jint priority) {
    copy_image(env, in, out);
}

/* VintageIvoryEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_VintageIvoryEffect_vintageivory4buf(JNIEnv *env,
        jclass cls, jobject in, jobject out, jint iW, jint iH, jint oW, jint oH, jint memoryLimit,
        jboolean sameThreadUse, jint priority) {
    copy_image(env, in, out);
}

/* WarmingAmberEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_WarmingAmberEffect_warmingamber4buf(JNIEnv *env,
        jclass cls, jobject input, jobject output, jint in_wid, jint in_hei, jint out_wid, jint out_hei,
        jint in_out, jboolean crop, jint tid) {
    copy_image(env, input, output);
}

/* WaterEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_WaterEffect_water4buf(JNIEnv *env, jclass cls,
        jobject input, jobject output, jint in_wid, jint in_hei, jint out_wid, jint out_hei, jfloat x,
        jfloat y, jfloat radius, jfloat wave, jfloat phase) {
    copy_image(env, input, output);
}

/* YesterColorEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_YesterColorEffect_yestercolor4buf(JNIEnv *env,
        jclass cls, jobject input, jobject output, jint in_wid, jint in_hei, jint out_wid, jint out_hei,
        jint color, jint roundCorner, jint in_out, jboolean crop, jint tid) {
    copy_image(env, input, output);
}

/* ZoomEyeEffect */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_ZoomEyeEffect_zoomeye4buf(JNIEnv *env, jclass cls,
        jobject input, jobject output, jint in_wid, jint in_hei, jint out_wid, jint out_hei, jint hue,
        jint saturation, jfloat centerX, jfloat centerY, jfloat width, jfloat height, jfloat rotation,
        jint blurSize, jint mode, jboolean crop, jint tID) {
    copy_image(env, input, output);
}
