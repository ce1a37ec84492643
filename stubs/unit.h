/*
 * Stand-in support shared by the device stand-ins (libAHCI, libGPIO, libPorts): paths and
 * small text files inside the unit folder that DALMETIX_UNIT names (see README).
 */
#ifndef UNIT_H
#define UNIT_H

#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

/* Writes $DALMETIX_UNIT/<fmt...> into out; returns -1 when DALMETIX_UNIT is not set. */
static inline int unit_path(char *out, size_t n, const char *fmt, ...)
{
    const char *root = getenv("DALMETIX_UNIT");
    if (root == NULL || *root == 0)
        return -1;
    int len = snprintf(out, n, "%s/", root);
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(out + len, n - len, fmt, ap);
    va_end(ap);
    return 0;
}

/* Reads a whole file into buf, trimmed of trailing white space; returns its length or -1. */
static inline int unit_read_text(const char *path, char *buf, size_t n)
{
    FILE *f = fopen(path, "r");
    if (f == NULL)
        return -1;
    size_t len = fread(buf, 1, n - 1, f);
    fclose(f);
    while (len > 0 && (buf[len - 1] == '\n' || buf[len - 1] == '\r' || buf[len - 1] == ' ' || buf[len - 1] == '\t'))
        len--;
    buf[len] = 0;
    return (int) len;
}

/* Reads a decimal or 0x-prefixed number from a file, or gives dflt when there is none. */
static inline long unit_read_long(const char *path, long dflt)
{
    char buf[64];
    if (unit_read_text(path, buf, sizeof buf) <= 0)
        return dflt;
    return strtol(buf, NULL, 0);
}

static inline int unit_write_text(const char *path, const char *text, int append)
{
    FILE *f = fopen(path, append ? "a" : "w");
    if (f == NULL)
        return -1;
    fputs(text, f);
    fclose(f);
    return 0;
}

static inline int unit_exists(const char *path)
{
    return access(path, F_OK) == 0;
}

#endif
