/* Native side of NativeLib: only sendBytesToUnixSocket is called. */
#include <jni.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

/* Connects an AF_UNIX stream socket to sSocket, writes iLen bytes of buf, closes; failures are silent. */
JNIEXPORT void JNICALL Java_ru_pelrevel_full_hfpager_NativeLib_sendBytesToUnixSocket(JNIEnv *env, jclass cls, jstring sSocket, jbyteArray buf, jint iLen)
{
    struct sockaddr_un addr;
    memset(&addr, 0, sizeof(addr));
    addr.sun_family = AF_UNIX;
    const char *path = (*env)->GetStringUTFChars(env, sSocket, NULL);
    strncpy(addr.sun_path, path, sizeof(addr.sun_path) - 1);
    (*env)->ReleaseStringUTFChars(env, sSocket, path);

    int fd = socket(AF_UNIX, SOCK_STREAM, 0);
    if (fd < 0) return;
    if (connect(fd, (struct sockaddr *)&addr, sizeof(addr)) == 0) {
        jbyte *bytes = (*env)->GetByteArrayElements(env, buf, NULL);
        jint done = 0;
        while (done < iLen) {
            ssize_t n = send(fd, bytes + done, iLen - done, MSG_NOSIGNAL);
            if (n <= 0) break;
            done += n;
        }
        (*env)->ReleaseByteArrayElements(env, buf, bytes, JNI_ABORT);
    }
    close(fd);
}
