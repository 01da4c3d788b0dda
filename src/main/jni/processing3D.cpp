// Native stereo processing for the 3D camera, on OpenCV: saves a camera shot, crops the aligned
// pair and builds the anaglyph and side-by-side results. Each call returns false, and writes
// nothing, when an input is missing or cannot be decoded.
#include <jni.h>
#include <string>
#include <vector>
#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>
#include <opencv2/imgcodecs.hpp>

static std::string toString(JNIEnv *env, jstring s) {
	const char *chars = env->GetStringUTFChars(s, nullptr);
	std::string result(chars);
	env->ReleaseStringUTFChars(s, chars);
	return result;
}

static cv::Mat readImage(JNIEnv *env, jstring file) {
	return cv::imread(toString(env, file), cv::IMREAD_COLOR);
}

static jboolean writeImage(JNIEnv *env, jstring file, const cv::Mat &image) {
	try {
		return cv::imwrite(toString(env, file), image) ? JNI_TRUE : JNI_FALSE;
	} catch (const cv::Exception &) {
		return JNI_FALSE;
	}
}

// The JPEG from the camera, turned by angle degrees clockwise, mirrored left-right when asked.
extern "C" JNIEXPORT jboolean JNICALL
Java_com_daldenia_ui_CameraPreviewActivity_savePhoto(JNIEnv *env, jclass, jstring file, jbyteArray buffer,
		jint, jint, jboolean mirror, jint angle) {
	jsize length = buffer == nullptr ? 0 : env->GetArrayLength(buffer);
	if (length == 0) return JNI_FALSE;
	std::vector<uchar> data(length);
	env->GetByteArrayRegion(buffer, 0, length, reinterpret_cast<jbyte *>(data.data()));
	cv::Mat image = cv::imdecode(data, cv::IMREAD_COLOR);
	if (image.empty()) return JNI_FALSE;
	switch (((angle % 360) + 360) % 360) {
	case 90: cv::rotate(image, image, cv::ROTATE_90_CLOCKWISE); break;
	case 180: cv::rotate(image, image, cv::ROTATE_180); break;
	case 270: cv::rotate(image, image, cv::ROTATE_90_COUNTERCLOCKWISE); break;
	}
	if (mirror) cv::flip(image, image, 1);
	return writeImage(env, file, image);
}

// The rectangle x, y, w, h of src, kept inside the image.
extern "C" JNIEXPORT jboolean JNICALL
Java_com_daldenia_ui_EditingActivity_cropImage(JNIEnv *env, jclass, jstring src, jstring dst,
		jint x, jint y, jint w, jint h) {
	cv::Mat image = readImage(env, src);
	if (image.empty()) return JNI_FALSE;
	cv::Rect rect = cv::Rect(x, y, w, h) & cv::Rect(0, 0, image.cols, image.rows);
	if (rect.empty()) return JNI_FALSE;
	return writeImage(env, dst, image(rect));
}

// Red from the left picture, green and blue from the right one, on their common size.
extern "C" JNIEXPORT jboolean JNICALL
Java_com_daldenia_ui_ResultActivity_processAnaglyph(JNIEnv *env, jclass, jstring leftFile, jstring rightFile,
		jstring outputFile) {
	cv::Mat left = readImage(env, leftFile);
	cv::Mat right = readImage(env, rightFile);
	if (left.empty() || right.empty()) return JNI_FALSE;
	cv::Rect common(0, 0, std::min(left.cols, right.cols), std::min(left.rows, right.rows));
	std::vector<cv::Mat> leftChannels, rightChannels;
	cv::split(left(common), leftChannels);
	cv::split(right(common), rightChannels);
	// OpenCV keeps channels as blue, green, red.
	rightChannels[2] = leftChannels[2];
	cv::Mat anaglyph;
	cv::merge(rightChannels, anaglyph);
	return writeImage(env, outputFile, anaglyph);
}

// The two pictures side by side, left first, on their common height.
extern "C" JNIEXPORT jboolean JNICALL
Java_com_daldenia_ui_ResultActivity_processStereo(JNIEnv *env, jclass, jstring leftFile, jstring rightFile,
		jstring outputFile) {
	cv::Mat left = readImage(env, leftFile);
	cv::Mat right = readImage(env, rightFile);
	if (left.empty() || right.empty()) return JNI_FALSE;
	int rows = std::min(left.rows, right.rows);
	cv::Mat stereo;
	cv::hconcat(left.rowRange(0, rows), right.rowRange(0, rows), stereo);
	return writeImage(env, outputFile, stereo);
}
