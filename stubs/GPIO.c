/*
 * Stand-in for the unit's USB GPIO board (no such device exists here): power lines, operation
 * LEDs, unit-ready line, service button, write-protect switch and check circuit, kept as files
 * in the gpio/ folder of the unit folder that DALMETIX_UNIT names. Implements the natives of
 * DalmeTix.GPIO.Native. Frame: 'G','C', 0, 0x01, command, feature, 10 argument bytes; the
 * reply is the frame with result bytes filled in.
 */
#include <jni.h>
#include <pthread.h>
#include <sys/stat.h>
#include "unit.h"

#define GPIO_PRODUCT_ID 0xF320
#define GPIO_VENDOR_ID 0xA71A
#define WRITE_ENDPOINT 0x01
#define READ_ENDPOINT 0x81
#define FRAME_SIZE 16
#define CHANNELS 4
#define LED_BIT 0x02

static pthread_mutex_t gpio_lock = PTHREAD_MUTEX_INITIALIZER;
static int gpio_initialized;
static int gpio_power;                   /* bit n = channel n powered */
static unsigned char gpio_led[CHANNELS]; /* per-channel LED register; LED_BIT is the LED */
static unsigned char gpio_reply[FRAME_SIZE];
static int gpio_pending;

/* Reads gpio/<name> from the unit folder as a number; missing or unreadable means 0. */
static long gpio_input(const char *name)
{
    char path[4096];
    if (unit_path(path, sizeof path, "gpio/%s", name) != 0)
        return 0;
    return unit_read_long(path, 0);
}

static void gpio_output(const char *name, const char *text, int append)
{
    char path[4096];
    if (unit_path(path, sizeof path, "gpio") != 0)
        return;
    mkdir(path, 0777);
    if (unit_path(path, sizeof path, "gpio/%s", name) == 0)
        unit_write_text(path, text, append);
}

static int gpio_led_mask(void)
{
    int mask = 0;
    for (int i = 0; i < CHANNELS; i++)
        if (gpio_led[i] & LED_BIT)
            mask |= 1 << i;
    return mask;
}

/* Sets a feature; returns 1 when acknowledged. */
static int gpio_set_feature(int feature, const unsigned char *args)
{
    char text[32];
    int channel = args[6];
    switch (feature) {
    case 0x10: /* power line */
        if (channel >= CHANNELS)
            return 0;
        if (args[7] == 1)
            gpio_power |= 1 << channel;
        else
            gpio_power &= ~(1 << channel);
        snprintf(text, sizeof text, "%d", gpio_power);
        gpio_output("power", text, 0);
        return 1;
    case 0x11: { /* operation LED: args[7] bits to clear, args[8] bits to set */
        if (channel >= CHANNELS)
            return 0;
        unsigned char old = gpio_led[channel];
        gpio_led[channel] = (unsigned char) ((old & ~args[7]) | args[8]);
        if ((old ^ gpio_led[channel]) & LED_BIT) {
            snprintf(text, sizeof text, "%d %d\n", channel, (gpio_led[channel] & LED_BIT) ? 1 : 0);
            gpio_output("led.log", text, 1);
        }
        return 1;
    }
    case 0x0E: /* unit ready */
        gpio_output("unit_ready", args[6] ? "1" : "0", 0);
        return 1;
    default:
        return 0;
    }
}

/* Executes one command frame (caller holds gpio_lock) and fills in the 16-byte reply. */
static void gpio_execute(const unsigned char cmd[FRAME_SIZE], unsigned char reply[FRAME_SIZE])
{
    memcpy(reply, cmd, FRAME_SIZE);
    switch (cmd[4]) {
    case 0x0C: /* unit state */
        reply[6] = gpio_input("write_protect") != 0 ? 1 : 0;
        reply[7] = (unsigned char) gpio_power;
        reply[8] = (unsigned char) gpio_led_mask();
        reply[9] = (unsigned char) (gpio_input("check_circuit") & 0xFF);
        break;
    case 0x04: /* set feature */
        reply[6] = (unsigned char) gpio_set_feature(cmd[5], cmd);
        break;
    case 0x03: /* get feature */
        if (cmd[5] == 0x0F)
            reply[6] = gpio_input("service_button") != 0 ? 1 : 0;
        else if (cmd[5] == 0x00)
            reply[6] = (unsigned char) gpio_power;
        else
            reply[6] = 0;
        break;
    default:
        reply[6] = 0;
        break;
    }
}

JNIEXPORT jint JNICALL Java_DalmeTix_GPIO_Native_Initialize(JNIEnv *env, jclass cls, jint productId, jint vendorId)
{
    char path[4096];
    if (unit_path(path, sizeof path, "gpio/power") != 0 || productId != GPIO_PRODUCT_ID || vendorId != GPIO_VENDOR_ID)
        return -1;
    pthread_mutex_lock(&gpio_lock);
    gpio_power = unit_exists(path) ? (int) (unit_read_long(path, 0) & 0x0F) : 0;
    gpio_pending = 0;
    gpio_initialized = 1;
    pthread_mutex_unlock(&gpio_lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_DalmeTix_GPIO_Native_BulkWrite(JNIEnv *env, jclass cls, jint productId, jint endPoint,
                                                           jbyteArray bytes, jint size, jint timeout)
{
    unsigned char cmd[FRAME_SIZE];
    int ok = bytes != NULL && endPoint == WRITE_ENDPOINT && size == FRAME_SIZE
             && (*env)->GetArrayLength(env, bytes) >= FRAME_SIZE;
    if (ok) {
        (*env)->GetByteArrayRegion(env, bytes, 0, FRAME_SIZE, (jbyte *) cmd);
        ok = cmd[0] == 'G' && cmd[1] == 'C';
    }
    pthread_mutex_lock(&gpio_lock);
    gpio_pending = 0;
    ok = ok && gpio_initialized;
    if (ok) {
        gpio_execute(cmd, gpio_reply);
        gpio_pending = 1;
    }
    pthread_mutex_unlock(&gpio_lock);
    return ok ? FRAME_SIZE : -1;
}

static void put_le32(unsigned char *p, int v)
{
    for (int i = 0; i < 4; i++)
        p[i] = (unsigned char) ((unsigned) v >> (8 * i));
}

JNIEXPORT jbyteArray JNICALL Java_DalmeTix_GPIO_Native_BulkRead(JNIEnv *env, jclass cls, jint productId, jint endPoint,
                                                                jbyteArray bytes, jint size, jint timeout)
{
    unsigned char out[4 + FRAME_SIZE + 4];
    int len = 0;
    pthread_mutex_lock(&gpio_lock);
    if (gpio_initialized && gpio_pending && endPoint == READ_ENDPOINT) {
        memcpy(out + 4, gpio_reply, FRAME_SIZE);
        len = FRAME_SIZE;
        gpio_pending = 0;
    }
    pthread_mutex_unlock(&gpio_lock);
    put_le32(out, len);
    put_le32(out + 4 + len, len ? len : -1);
    jbyteArray result = (*env)->NewByteArray(env, len + 8);
    if (result != NULL)
        (*env)->SetByteArrayRegion(env, result, 0, len + 8, (const jbyte *) out);
    return result;
}

JNIEXPORT jint JNICALL Java_DalmeTix_GPIO_Native_Close(JNIEnv *env, jclass cls, jint productId)
{
    pthread_mutex_lock(&gpio_lock);
    gpio_initialized = 0;
    gpio_pending = 0;
    pthread_mutex_unlock(&gpio_lock);
    return 0;
}
