// Native side of org.bravelin.robot.rulercamera.DetectionBasedTracker: faces, ArUco markers,
// paper/card candidates, reference markers and measure objects. Points are pixels of the last
// gray frame given to detectMarker; lengths are metres.
#include <jni.h>
#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>
#include <opencv2/calib3d.hpp>
#include <opencv2/objdetect.hpp>
#include <opencv2/aruco.hpp>
#include <algorithm>
#include <cmath>
#include <cstdio>
#include <string>
#include <vector>

using namespace cv;
typedef std::vector<Point2f> Quad;

enum { AR_FIND_MARKER, AR_ADD_MARKER_MANUAL, AR_MODIFY_POSITION, AR_DETECT_MEASURE, AR_CONFIRM_MARKER, AR_AUTO_STATE_DECISION };
enum { AR_LINE, AR_RECT, AR_CLOSE_CURVE, AR_OPEN_CURVE };
enum { ACT_DOWN, ACT_UP, ACT_MOVE };

static const int MARKER_TYPES = 9;
// Long x short side in metres, indexed by DetectionBasedTracker's MARKER_* codes.
static const float MARKER_SIZE[MARKER_TYPES][2] = {
    {0.025f, 0.025f}, {0.297f, 0.210f}, {0.420f, 0.297f}, {0.0856f, 0.05398f},
    {0.15f, 0.15f}, {0.20f, 0.20f}, {0.25f, 0.25f}, {0.30f, 0.30f}, {0.50f, 0.50f}};
static const char *MARKER_NAME[MARKER_TYPES] = {
    "ArUco 25mm", "A4 Paper", "A3 Paper", "Credit card",
    "Block 15", "Block 20", "Block 25", "Block 30", "Block 50"};
static const char *SHAPE_NAME[] = {"Line", "Rect", "Closed curve", "Open curve"};
static const double NEAR_DISTANCE = 10;

class CascadeDetector : public DetectionBasedTracker::IDetector
{
public:
    explicit CascadeDetector(const std::string &file) : classifier(file) {}
    void detect(const Mat &image, std::vector<Rect> &objects) override
    {
        classifier.detectMultiScale(image, objects, scaleFactor, minNeighbours, 0, minObjSize, maxObjSize);
    }
private:
    CascadeClassifier classifier;
};

struct Marker { int type; Quad points; };
struct Measure { int shape; Quad points; };

struct Tracker
{
    Ptr<CascadeDetector> faceDetector;
    Ptr<DetectionBasedTracker> faces;
    Mat gray;
    std::vector<Quad> aruco, candidates;
    std::vector<Marker> markers;
    std::vector<Measure> measures;
    int state = AR_FIND_MARKER, selMarker = -1, selMeasure = -1, selPoint = -1;
    Point2f prevTouch;
};

static Tracker *T(jlong thiz) { return reinterpret_cast<Tracker *>(thiz); }

static void throwJava(JNIEnv *env, const std::exception &e)
{
    env->ThrowNew(env->FindClass("java/lang/RuntimeException"), e.what());
}

static int nearestPoint(const Quad &points, Point2f p)
{
    int best = -1;
    double bestDistance = 0;
    for (size_t i = 0; i < points.size(); i++)
    {
        double d = norm(points[i] - p);
        if (best < 0 || d < bestDistance) { best = (int)i; bestDistance = d; }
    }
    return best;
}

// Clockwise on screen (y down), starting at the corner nearest the top-left.
static void orderCorners(Quad &q)
{
    Point2f c = (q[0] + q[1] + q[2] + q[3]) * 0.25f;
    std::sort(q.begin(), q.end(), [c](const Point2f &a, const Point2f &b) {
        return std::atan2(a.y - c.y, a.x - c.x) < std::atan2(b.y - c.y, b.x - c.x); });
    std::rotate(q.begin(), std::min_element(q.begin(), q.end(), [](const Point2f &a, const Point2f &b) {
        return a.x + a.y < b.x + b.y; }), q.end());
}

// Maps image points onto the plane of a quad whose edges 0-1 and 1-2 are width and height metres.
static Mat toWorld(const Quad &quad, float width, float height)
{
    Quad world = {{0, 0}, {width, 0}, {width, height}, {0, height}};
    return getPerspectiveTransform(quad, world);
}

static bool longFirst(const Quad &q)
{
    return norm(q[0] - q[1]) + norm(q[2] - q[3]) >= norm(q[1] - q[2]) + norm(q[3] - q[0]);
}

static bool isClosed(const Measure &m) { return m.shape == AR_RECT || m.shape == AR_CLOSE_CURVE; }

static bool isReady(const Marker &m) { return m.type >= 0 && m.points.size() == 4; }

static int reference(Tracker *t)
{
    for (size_t i = 0; i < t->markers.size(); i++)
        if (isReady(t->markers[i])) return (int)i;
    return -1;
}

static Mat referenceTransform(Tracker *t)
{
    int r = reference(t);
    if (r < 0) return Mat();
    const Marker &m = t->markers[r];
    float l = MARKER_SIZE[m.type][0], s = MARKER_SIZE[m.type][1];
    return longFirst(m.points) ? toWorld(m.points, l, s) : toWorld(m.points, s, l);
}

// One length a point: the edge from it to the next, the last wrapping to the first; -1 without H.
static std::vector<float> edgeLengths(const Quad &points, const Mat &H)
{
    std::vector<float> lengths(points.size(), -1.f);
    if (H.empty() || points.empty()) return lengths;
    Quad world;
    perspectiveTransform(points, world, H);
    for (size_t i = 0; i < world.size(); i++)
        lengths[i] = (float)norm(world[i] - world[(i + 1) % world.size()]);
    return lengths;
}

static std::vector<float> markerLengths(const Marker &m)
{
    std::vector<float> lengths(m.points.size(), -1.f);
    if (!isReady(m)) return lengths;
    int first = longFirst(m.points) ? 0 : 1;
    for (int i = 0; i < 4; i++) lengths[i] = MARKER_SIZE[m.type][(i + first) % 2];
    return lengths;
}

static std::string formatCm(float distance)
{
    char text[32];
    if ((int)(100.0f * distance) * 10 == (int)(1000.0f * distance))
        snprintf(text, sizeof text, "%.0fcm", 100 * distance);
    else
        snprintf(text, sizeof text, "%.1fcm", 100 * distance);
    return text;
}

static void findCandidates(Tracker *t)
{
    t->candidates.clear();
    Mat binary;
    threshold(t->gray, binary, 0, 255, THRESH_BINARY | THRESH_OTSU);
    std::vector<std::vector<Point>> contours;
    findContours(binary, contours, RETR_EXTERNAL, CHAIN_APPROX_SIMPLE);
    double minArea = 0.01 * t->gray.total();
    for (const auto &contour : contours)
    {
        std::vector<Point> approx;
        approxPolyDP(contour, approx, 0.02 * arcLength(contour, true), true);
        if (approx.size() == 4 && isContourConvex(approx) && contourArea(approx) >= minArea)
        {
            Quad q(approx.begin(), approx.end());
            orderCorners(q);
            t->candidates.push_back(q);
        }
    }
}

static void drawQuads(Mat &out, const std::vector<Quad> &quads, const Scalar &color, bool closed = true)
{
    for (const Quad &q : quads)
    {
        std::vector<Point> p(q.begin(), q.end());
        polylines(out, p, closed, color, 3);
    }
}

static const Scalar RED(255, 0, 0, 255), GREEN(0, 255, 0, 255);

static void setMat(jlong addr, const Mat &value) { value.copyTo(*reinterpret_cast<Mat *>(addr)); }

#define JNI(ret, name) extern "C" JNIEXPORT ret JNICALL Java_org_bravelin_robot_rulercamera_DetectionBasedTracker_##name

JNI(jlong, nativeCreateObject)(JNIEnv *env, jclass, jstring cascadeName, jint minFaceSize)
{
    const char *name = env->GetStringUTFChars(cascadeName, nullptr);
    Tracker *t = new Tracker();
    try
    {
        t->faceDetector = makePtr<CascadeDetector>(name);
        if (minFaceSize > 0) t->faceDetector->setMinObjectSize(Size(minFaceSize, minFaceSize));
        t->faces = makePtr<DetectionBasedTracker>(t->faceDetector, makePtr<CascadeDetector>(name),
                                                  DetectionBasedTracker::Parameters());
    }
    catch (const std::exception &e) { throwJava(env, e); }
    env->ReleaseStringUTFChars(cascadeName, name);
    return (jlong)t;
}

JNI(void, nativeDestroyObject)(JNIEnv *, jclass, jlong thiz)
{
    if (!thiz) return;
    if (T(thiz)->faces) T(thiz)->faces->stop();
    delete T(thiz);
}

JNI(void, nativeStart)(JNIEnv *, jclass, jlong thiz) { T(thiz)->faces->run(); }

JNI(void, nativeStop)(JNIEnv *, jclass, jlong thiz) { T(thiz)->faces->stop(); }

JNI(void, nativeSetFaceSize)(JNIEnv *, jclass, jlong thiz, jint size)
{
    if (size > 0) T(thiz)->faceDetector->setMinObjectSize(Size(size, size));
}

JNI(void, nativeDetect)(JNIEnv *env, jclass, jlong thiz, jlong image, jlong faces)
{
    try
    {
        std::vector<Rect> rects;
        T(thiz)->faces->process(*reinterpret_cast<Mat *>(image));
        T(thiz)->faces->getObjects(rects);
        setMat(faces, Mat(rects, true));
    }
    catch (const std::exception &e) { throwJava(env, e); }
}

JNI(jboolean, nativeDetectMarker)(JNIEnv *, jclass, jlong thiz, jlong image, jlong output)
{
    Tracker *t = T(thiz);
    reinterpret_cast<Mat *>(image)->copyTo(t->gray);
    std::vector<int> ids;
    t->aruco.clear();
    aruco::detectMarkers(t->gray, aruco::getPredefinedDictionary(aruco::DICT_4X4_50), t->aruco, ids);
    findCandidates(t);
    drawQuads(*reinterpret_cast<Mat *>(output), t->aruco, RED);
    return !t->aruco.empty();
}

JNI(void, nativeDrawCandidate)(JNIEnv *, jclass, jlong thiz, jlong output)
{
    drawQuads(*reinterpret_cast<Mat *>(output), T(thiz)->candidates, GREEN);
}

JNI(void, nativeOnRender)(JNIEnv *, jclass, jlong thiz, jlong output)
{
    Mat &out = *reinterpret_cast<Mat *>(output);
    for (const Marker &m : T(thiz)->markers) drawQuads(out, {m.points}, RED);
    for (const Measure &m : T(thiz)->measures)
        drawQuads(out, {m.points}, GREEN, isClosed(m));
}

JNI(void, nativeSetState)(JNIEnv *, jclass, jlong thiz, jint state)
{
    Tracker *t = T(thiz);
    if (state != AR_AUTO_STATE_DECISION) { t->state = state; return; }
    for (const Quad &q : t->aruco) t->markers.push_back({0, q});
    t->state = t->aruco.empty() ? AR_CONFIRM_MARKER : AR_DETECT_MEASURE;
}

JNI(jint, nativeGetState)(JNIEnv *, jclass, jlong thiz) { return T(thiz)->state; }

static void confirmMarker(Tracker *t, Point2f p)
{
    int best = -1;
    double bestArea = 0;
    for (size_t i = 0; i < t->candidates.size(); i++)
    {
        double area = contourArea(t->candidates[i]);
        if (pointPolygonTest(t->candidates[i], p, false) >= 0 && (best < 0 || area < bestArea))
        {
            best = (int)i;
            bestArea = area;
        }
    }
    t->markers.push_back({-1, best >= 0 ? t->candidates[best] : Quad{p}});
    t->selMarker = (int)t->markers.size() - 1;
    t->selPoint = -1;
    t->state = best >= 0 ? AR_MODIFY_POSITION : AR_ADD_MARKER_MANUAL;
}

// FindObject.TouchAction's measure rules: a line takes 2 points, a rect 4, then a press picks
// the nearest point; a curve point within NEAR_DISTANCE snaps to the press, else one is appended.
static void pressMeasure(Measure &m, Point2f p, int &selPoint)
{
    selPoint = -1;
    if (m.shape == AR_LINE || m.shape == AR_RECT)
    {
        if (m.points.size() >= (m.shape == AR_LINE ? 2u : 4u)) selPoint = nearestPoint(m.points, p);
        else m.points.push_back(p);
    }
    else
    {
        int near = nearestPoint(m.points, p);
        if (near >= 0 && norm(m.points[near] - p) < NEAR_DISTANCE) m.points[selPoint = near] = p;
        else m.points.push_back(p);
    }
}

JNI(void, nativeTouchAction)(JNIEnv *, jclass, jlong thiz, jint x, jint y, jint action)
{
    Tracker *t = T(thiz);
    Point2f p((float)x, (float)y), offset = p - t->prevTouch;
    bool hasMarker = t->selMarker >= 0 && t->selMarker < (int)t->markers.size();
    bool hasMeasure = t->selMeasure >= 0 && t->selMeasure < (int)t->measures.size();
    if (action == ACT_DOWN)
    {
        t->prevTouch = p;
        if (t->state == AR_CONFIRM_MARKER) confirmMarker(t, p);
        else if (t->state == AR_ADD_MARKER_MANUAL && hasMarker)
        {
            Quad &points = t->markers[t->selMarker].points;
            if (points.size() < 4) points.push_back(p);
            if (points.size() == 4) t->state = AR_MODIFY_POSITION;
        }
        else if (t->state == AR_MODIFY_POSITION && hasMarker)
            t->selPoint = nearestPoint(t->markers[t->selMarker].points, p);
        else if (t->state == AR_DETECT_MEASURE && hasMeasure)
            pressMeasure(t->measures[t->selMeasure], p, t->selPoint);
    }
    else if (action == ACT_MOVE)
    {
        Quad *points = nullptr;
        if (t->state == AR_MODIFY_POSITION && hasMarker) points = &t->markers[t->selMarker].points;
        if (t->state == AR_DETECT_MEASURE && hasMeasure) points = &t->measures[t->selMeasure].points;
        if (points && t->selPoint >= 0 && t->selPoint < (int)points->size()) (*points)[t->selPoint] += offset;
        t->prevTouch = p;
    }
}

JNI(jboolean, nativeIsMeasureReady)(JNIEnv *, jclass, jlong thiz) { return reference(T(thiz)) >= 0; }

JNI(void, nativeSelectTarget)(JNIEnv *, jclass, jlong thiz, jint list, jint index)
{
    Tracker *t = T(thiz);
    int size = list == 0 ? (int)t->markers.size() : (int)t->measures.size();
    int &selected = list == 0 ? t->selMarker : t->selMeasure;
    if (index >= 0 && index < size)
    {
        selected = index;
        t->selPoint = -1;
        t->state = list == 0 ? AR_MODIFY_POSITION : AR_DETECT_MEASURE;
    }
    else if (index == -1)
    {
        selected = -1;
        if (reference(t) >= 0) t->state = AR_DETECT_MEASURE;
    }
}

JNI(void, nativeAddMeasureObject)(JNIEnv *, jclass, jlong thiz, jint shape)
{
    Tracker *t = T(thiz);
    t->measures.push_back({shape, Quad()});
    t->selMeasure = (int)t->measures.size() - 1;
    t->selMarker = t->selPoint = -1;
    t->state = AR_DETECT_MEASURE;
}

JNI(jint, nativeGetObjects)(JNIEnv *, jclass, jlong thiz, jint category, jint index, jlong contours, jlong attributes)
{
    Tracker *t = T(thiz);
    Quad points;
    std::vector<float> lengths;
    int code = AR_RECT;
    if (category == 0 && index >= 0 && index < (int)t->markers.size())
    {
        points = t->markers[index].points;
        lengths = markerLengths(t->markers[index]);
    }
    else if (category == 1 && index >= 0 && index < (int)t->measures.size())
    {
        points = t->measures[index].points;
        lengths = edgeLengths(points, referenceTransform(t));
        code = t->measures[index].shape;
    }
    else if (category == 2 && index >= 0 && index < (int)t->aruco.size())
    {
        points = t->aruco[index];
        lengths.assign(4, MARKER_SIZE[0][0]);
    }
    else if (category == 3 && !t->aruco.empty() && index >= 0 && index < (int)t->candidates.size())
    {
        points = t->candidates[index];
        lengths = edgeLengths(points, toWorld(t->aruco[0], MARKER_SIZE[0][0], MARKER_SIZE[0][0]));
    }
    else
        return -1;
    setMat(contours, Mat(points, true));
    setMat(attributes, Mat(lengths, true));
    return code;
}

JNI(jint, nativeGetSelectedMeasrueObject)(JNIEnv *, jclass, jlong thiz) { return T(thiz)->selMeasure; }

JNI(jint, nativeGetSelectedMarkerObject)(JNIEnv *, jclass, jlong thiz) { return T(thiz)->selMarker; }

JNI(jstring, nativeGetActiveObjectInfo)(JNIEnv *env, jclass, jlong thiz)
{
    Tracker *t = T(thiz);
    std::string info;
    if (t->selMarker >= 0)
    {
        int type = t->markers[t->selMarker].type;
        info = type >= 0 ? MARKER_NAME[type] : "Marker";
    }
    else if (t->selMeasure >= 0)
    {
        const Measure &m = t->measures[t->selMeasure];
        info = SHAPE_NAME[m.shape];
        std::vector<float> lengths = edgeLengths(m.points, referenceTransform(t));
        if (m.points.size() > 1 && lengths[0] >= 0)
        {
            float total = 0;
            for (size_t i = 0; i < lengths.size() - (isClosed(m) ? 0 : 1); i++) total += lengths[i];
            info += " " + formatCm(total);
        }
    }
    return env->NewStringUTF(info.c_str());
}

JNI(jboolean, nativeSetMarker)(JNIEnv *, jclass, jlong thiz, jint index, jint type)
{
    Tracker *t = T(thiz);
    if (index < 0 || index >= (int)t->markers.size() || type < 0 || type >= MARKER_TYPES) return false;
    t->markers[index].type = type;
    return true;
}

JNI(void, nativeReset)(JNIEnv *, jclass, jlong thiz)
{
    Tracker *t = T(thiz);
    t->markers.clear();
    t->measures.clear();
    t->aruco.clear();
    t->candidates.clear();
    t->selMarker = t->selMeasure = t->selPoint = -1;
    t->state = AR_FIND_MARKER;
}

JNI(jint, nativeGetMeasrueObjectSize)(JNIEnv *, jclass, jlong thiz) { return (jint)T(thiz)->measures.size(); }

JNI(jint, nativeGetMarkerObjectSize)(JNIEnv *, jclass, jlong thiz) { return (jint)T(thiz)->markers.size(); }

JNI(jboolean, nativeDeleteObject)(JNIEnv *, jclass, jlong thiz, jint list, jint index)
{
    Tracker *t = T(thiz);
    int size = list == 0 ? (int)t->markers.size() : (int)t->measures.size();
    if (index < 0 || index >= size) return false;
    if (list == 0) t->markers.erase(t->markers.begin() + index);
    else t->measures.erase(t->measures.begin() + index);
    int &selected = list == 0 ? t->selMarker : t->selMeasure;
    if (selected == index) selected = -1;
    else if (selected > index) selected--;
    return true;
}
