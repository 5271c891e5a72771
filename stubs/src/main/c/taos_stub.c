/*
 * Stand-in for the TDengine 1.x native client library (libtaos), for tests and the example:
 * TDengine can't be had here. It implements the native methods of
 * com.taosdata.jdbc.TSDBJNIConnector that the 1.0.x JNI driver calls, and runs each SQL statement
 * on SQLite. A database is the SQLite file <TAOS_STUB_DATA>/<db>.db, attached under its own name.
 * The login is root / taosdata.
 */
#include <jni.h>
#include <dirent.h>
#include <sqlite3.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>

#define JNI_TDENGINE_ERROR (-1)
#define JNI_CONNECTION_NULL (-2)
#define JNI_RESULT_SET_NULL (-3)
#define JNI_FETCH_END (-6)
#define AUTH_FAILURE 0x357

typedef struct {
    sqlite3 *db;
    sqlite3_stmt *result;
    int code;
    char message[512];
} taos_conn;

/* The error of a failed connect, which the driver reads with a null handle. */
static int connect_code;
static char connect_message[512];

/* TDengine type codes, matched against the start of a declared column type. */
static const char *TYPE_NAMES[] = {"BOOL", "TINYINT", "SMALLINT", "INT", "BIGINT", "FLOAT",
                                   "DOUBLE", "BINARY", "TIMESTAMP", "NCHAR"};
static const int TYPE_SIZES[] = {1, 1, 2, 4, 8, 4, 8, 0, 8, 0};

static const char *data_folder(void) {
    const char *folder = getenv("TAOS_STUB_DATA");
    return folder == NULL ? "." : folder;
}

static void set_error(taos_conn *conn, int code, const char *message) {
    conn->code = code;
    snprintf(conn->message, sizeof(conn->message), "%s", message);
}

static void database_path(char *path, size_t size, const char *name) {
    snprintf(path, size, "%s/%s.db", data_folder(), name);
}

static void attach(sqlite3 *db, const char *name) {
    char path[4096];
    sqlite3_stmt *stmt;
    database_path(path, sizeof(path), name);
    if (sqlite3_prepare_v2(db, "ATTACH DATABASE ? AS ?", -1, &stmt, NULL) == SQLITE_OK) {
        sqlite3_bind_text(stmt, 1, path, -1, SQLITE_TRANSIENT);
        sqlite3_bind_text(stmt, 2, name, -1, SQLITE_TRANSIENT);
        sqlite3_step(stmt);
        sqlite3_finalize(stmt);
    }
}

/* Reads the name of "create database [if not exists] <db>" or "use <db>"; 0 when sql is neither. */
static int database_statement(const char *sql, int create, char *name) {
    char w1[16], w2[16], w3[16];
    int offset = 0;
    if (create) {
        if (sscanf(sql, " %15s %15s %n", w1, w2, &offset) < 2 || strcasecmp(w1, "create") != 0
            || strcasecmp(w2, "database") != 0) {
            return 0;
        }
        sql += offset;
        offset = 0;
        if (sscanf(sql, " %15s %15s %15s %n", w1, w2, w3, &offset) == 3 && strcasecmp(w1, "if") == 0
            && strcasecmp(w2, "not") == 0 && strcasecmp(w3, "exists") == 0) {
            sql += offset;
        }
    } else {
        if (sscanf(sql, " %15s %n", w1, &offset) < 1 || strcasecmp(w1, "use") != 0) return 0;
        sql += offset;
    }
    return sscanf(sql, " `%255[A-Za-z0-9_]", name) == 1 || sscanf(sql, " %255[A-Za-z0-9_]", name) == 1;
}

static int type_code(const char *declared) {
    if (declared == NULL) return 10;
    for (int t = 0; t < 10; t++) {
        if (strncasecmp(declared, TYPE_NAMES[t], strlen(TYPE_NAMES[t])) == 0) return t + 1;
    }
    return 10;
}

JNIEXPORT void JNICALL Java_com_taosdata_jdbc_TSDBJNIConnector_initImp(JNIEnv *env, jclass cls, jstring dir) {
}

JNIEXPORT jint JNICALL Java_com_taosdata_jdbc_TSDBJNIConnector_setOptions(JNIEnv *env, jclass cls, jint option,
                                                                           jstring value) {
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_taosdata_jdbc_TSDBJNIConnector_getTsCharset(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "UTF-8");
}

JNIEXPORT jlong JNICALL Java_com_taosdata_jdbc_TSDBJNIConnector_connectImp(JNIEnv *env, jobject obj, jstring host,
                                                                           jint port, jstring dbName,
                                                                           jstring user, jstring password) {
    const char *u = user == NULL ? NULL : (*env)->GetStringUTFChars(env, user, NULL);
    const char *p = password == NULL ? NULL : (*env)->GetStringUTFChars(env, password, NULL);
    int known = u != NULL && p != NULL && strcmp(u, "root") == 0 && strcmp(p, "taosdata") == 0;
    if (u != NULL) (*env)->ReleaseStringUTFChars(env, user, u);
    if (p != NULL) (*env)->ReleaseStringUTFChars(env, password, p);
    if (!known) {
        connect_code = AUTH_FAILURE;
        snprintf(connect_message, sizeof(connect_message), "Authentication failure");
        return 0;
    }

    char main_path[4096] = ":memory:";
    if (dbName != NULL && (*env)->GetStringUTFLength(env, dbName) > 0) {
        const char *db = (*env)->GetStringUTFChars(env, dbName, NULL);
        database_path(main_path, sizeof(main_path), db);
        (*env)->ReleaseStringUTFChars(env, dbName, db);
    }
    mkdir(data_folder(), 0755);
    taos_conn *conn = calloc(1, sizeof(taos_conn));
    if (sqlite3_open(main_path, &conn->db) != SQLITE_OK) {
        connect_code = sqlite3_errcode(conn->db);
        snprintf(connect_message, sizeof(connect_message), "%s", sqlite3_errmsg(conn->db));
        sqlite3_close(conn->db);
        free(conn);
        return 0;
    }
    DIR *dir = opendir(data_folder());
    struct dirent *entry;
    while (dir != NULL && (entry = readdir(dir)) != NULL) {
        size_t n = strlen(entry->d_name);
        if (n > 3 && strcmp(entry->d_name + n - 3, ".db") == 0) {
            char name[256];
            snprintf(name, sizeof(name), "%.*s", (int) (n - 3), entry->d_name);
            attach(conn->db, name);
        }
    }
    if (dir != NULL) closedir(dir);
    return (jlong) (intptr_t) conn;
}

JNIEXPORT jint JNICALL Java_com_taosdata_jdbc_TSDBJNIConnector_executeQueryImp(JNIEnv *env, jobject obj,
                                                                               jbyteArray sqlBytes, jlong taos) {
    taos_conn *conn = (taos_conn *) (intptr_t) taos;
    if (conn == NULL) return JNI_CONNECTION_NULL;
    jsize length = (*env)->GetArrayLength(env, sqlBytes);
    char *sql = malloc(length + 1);
    (*env)->GetByteArrayRegion(env, sqlBytes, 0, length, (jbyte *) sql);
    sql[length] = '\0';
    conn->result = NULL;
    conn->code = 0;
    conn->message[0] = '\0';

    char name[256];
    int rows = 0;
    if (database_statement(sql, 1, name)) {
        char path[4096];
        database_path(path, sizeof(path), name);
        FILE *file = fopen(path, "a");
        if (file == NULL) {
            set_error(conn, SQLITE_CANTOPEN, "cannot create database file");
            rows = JNI_TDENGINE_ERROR;
        } else {
            fclose(file);
        }
    } else if (!database_statement(sql, 0, name)) {
        sqlite3_stmt *stmt;
        if (sqlite3_prepare_v2(conn->db, sql, -1, &stmt, NULL) != SQLITE_OK || stmt == NULL) {
            set_error(conn, sqlite3_errcode(conn->db), sqlite3_errmsg(conn->db));
            rows = JNI_TDENGINE_ERROR;
        } else if (sqlite3_column_count(stmt) > 0) {
            conn->result = stmt;
        } else {
            int rc;
            while ((rc = sqlite3_step(stmt)) == SQLITE_ROW) {
            }
            if (rc != SQLITE_DONE) {
                set_error(conn, sqlite3_errcode(conn->db), sqlite3_errmsg(conn->db));
                rows = JNI_TDENGINE_ERROR;
            } else {
                rows = sqlite3_changes(conn->db);
            }
            sqlite3_finalize(stmt);
        }
    }
    free(sql);
    return rows;
}

JNIEXPORT jint JNICALL Java_com_taosdata_jdbc_TSDBJNIConnector_getErrCodeImp(JNIEnv *env, jobject obj,
                                                                             jlong taos) {
    taos_conn *conn = (taos_conn *) (intptr_t) taos;
    return conn == NULL ? connect_code : conn->code;
}

JNIEXPORT jstring JNICALL Java_com_taosdata_jdbc_TSDBJNIConnector_getErrMsgImp(JNIEnv *env, jobject obj,
                                                                               jlong taos) {
    taos_conn *conn = (taos_conn *) (intptr_t) taos;
    return (*env)->NewStringUTF(env, conn == NULL ? connect_message : conn->message);
}

JNIEXPORT jlong JNICALL Java_com_taosdata_jdbc_TSDBJNIConnector_getResultSetImp(JNIEnv *env, jobject obj,
                                                                                jlong taos) {
    taos_conn *conn = (taos_conn *) (intptr_t) taos;
    return conn == NULL ? 0 : (jlong) (intptr_t) conn->result;
}

JNIEXPORT jint JNICALL Java_com_taosdata_jdbc_TSDBJNIConnector_freeResultSetImp(JNIEnv *env, jobject obj,
                                                                                jlong taos, jlong result) {
    taos_conn *conn = (taos_conn *) (intptr_t) taos;
    sqlite3_stmt *stmt = (sqlite3_stmt *) (intptr_t) result;
    if (conn == NULL) return JNI_CONNECTION_NULL;
    if (stmt == NULL) return JNI_RESULT_SET_NULL;
    if (conn->result == stmt) conn->result = NULL;
    sqlite3_finalize(stmt);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_taosdata_jdbc_TSDBJNIConnector_getAffectedRowsImp(JNIEnv *env, jobject obj,
                                                                                  jlong taos) {
    taos_conn *conn = (taos_conn *) (intptr_t) taos;
    return conn == NULL ? JNI_CONNECTION_NULL : sqlite3_changes(conn->db);
}

JNIEXPORT jint JNICALL Java_com_taosdata_jdbc_TSDBJNIConnector_getSchemaMetaDataImp(JNIEnv *env, jobject obj,
                                                                                    jlong taos, jlong result,
                                                                                    jobject list) {
    sqlite3_stmt *stmt = (sqlite3_stmt *) (intptr_t) result;
    if (taos == 0) return JNI_CONNECTION_NULL;
    if (stmt == NULL) return JNI_RESULT_SET_NULL;
    jclass metaClass = (*env)->FindClass(env, "com/taosdata/jdbc/ColumnMetaData");
    jmethodID init = (*env)->GetMethodID(env, metaClass, "<init>", "()V");
    jmethodID setType = (*env)->GetMethodID(env, metaClass, "setColType", "(I)V");
    jmethodID setName = (*env)->GetMethodID(env, metaClass, "setColName", "(Ljava/lang/String;)V");
    jmethodID setSize = (*env)->GetMethodID(env, metaClass, "setColSize", "(I)V");
    jmethodID setIndex = (*env)->GetMethodID(env, metaClass, "setColIndex", "(I)V");
    jmethodID add = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/util/List"), "add",
                                        "(Ljava/lang/Object;)Z");
    for (int i = 0; i < sqlite3_column_count(stmt); i++) {
        const char *declared = sqlite3_column_decltype(stmt, i);
        int type = type_code(declared);
        const char *bracket = declared == NULL ? NULL : strchr(declared, '(');
        int size = bracket != NULL ? atoi(bracket + 1) : TYPE_SIZES[type - 1];
        jobject meta = (*env)->NewObject(env, metaClass, init);
        jstring name = (*env)->NewStringUTF(env, sqlite3_column_name(stmt, i));
        (*env)->CallVoidMethod(env, meta, setType, type);
        (*env)->CallVoidMethod(env, meta, setName, name);
        (*env)->CallVoidMethod(env, meta, setSize, size);
        (*env)->CallVoidMethod(env, meta, setIndex, i);
        (*env)->CallBooleanMethod(env, list, add, meta);
        (*env)->DeleteLocalRef(env, name);
        (*env)->DeleteLocalRef(env, meta);
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_taosdata_jdbc_TSDBJNIConnector_fetchRowImp(JNIEnv *env, jobject obj, jlong taos,
                                                                           jlong result, jobject row) {
    taos_conn *conn = (taos_conn *) (intptr_t) taos;
    sqlite3_stmt *stmt = (sqlite3_stmt *) (intptr_t) result;
    if (conn == NULL) return JNI_CONNECTION_NULL;
    if (stmt == NULL) return JNI_RESULT_SET_NULL;
    int rc = sqlite3_step(stmt);
    if (rc == SQLITE_DONE) return JNI_FETCH_END;
    if (rc != SQLITE_ROW) {
        set_error(conn, sqlite3_errcode(conn->db), sqlite3_errmsg(conn->db));
        return JNI_RESULT_SET_NULL;
    }
    jclass rowClass = (*env)->GetObjectClass(env, row);
    for (int i = 0; i < sqlite3_column_count(stmt); i++) {
        int storage = sqlite3_column_type(stmt, i);
        if (storage == SQLITE_NULL) continue;
        const char *declared = sqlite3_column_decltype(stmt, i);
        int type = declared != NULL ? type_code(declared)
                                    : storage == SQLITE_INTEGER ? 5 : storage == SQLITE_FLOAT ? 7 : 10;
        sqlite3_int64 number = sqlite3_column_int64(stmt, i);
        double real = sqlite3_column_double(stmt, i);
        jstring text;
        switch (type) {
            case 1:
                (*env)->CallVoidMethod(env, row, (*env)->GetMethodID(env, rowClass, "setBoolean", "(IZ)V"), i,
                                       number != 0);
                break;
            case 2:
                (*env)->CallVoidMethod(env, row, (*env)->GetMethodID(env, rowClass, "setByte", "(IB)V"), i,
                                       (jbyte) number);
                break;
            case 3:
                (*env)->CallVoidMethod(env, row, (*env)->GetMethodID(env, rowClass, "setShort", "(IS)V"), i,
                                       (jshort) number);
                break;
            case 4:
                (*env)->CallVoidMethod(env, row, (*env)->GetMethodID(env, rowClass, "setInt", "(II)V"), i,
                                       (jint) number);
                break;
            case 5:
                (*env)->CallVoidMethod(env, row, (*env)->GetMethodID(env, rowClass, "setLong", "(IJ)V"), i,
                                       (jlong) number);
                break;
            case 6:
                (*env)->CallVoidMethod(env, row, (*env)->GetMethodID(env, rowClass, "setFloat", "(IF)V"), i,
                                       (jfloat) real);
                break;
            case 7:
                (*env)->CallVoidMethod(env, row, (*env)->GetMethodID(env, rowClass, "setDouble", "(ID)V"), i,
                                       (jdouble) real);
                break;
            case 9:
                (*env)->CallVoidMethod(env, row, (*env)->GetMethodID(env, rowClass, "setTimestamp", "(IJ)V"), i,
                                       (jlong) number);
                break;
            default:
                text = (*env)->NewStringUTF(env, (const char *) sqlite3_column_text(stmt, i));
                (*env)->CallVoidMethod(env, row,
                                       (*env)->GetMethodID(env, rowClass, "setString", "(ILjava/lang/String;)V"),
                                       i, text);
                (*env)->DeleteLocalRef(env, text);
        }
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_taosdata_jdbc_TSDBJNIConnector_closeConnectionImp(JNIEnv *env, jobject obj,
                                                                                  jlong taos) {
    taos_conn *conn = (taos_conn *) (intptr_t) taos;
    if (conn == NULL) return JNI_CONNECTION_NULL;
    sqlite3_close_v2(conn->db);
    free(conn);
    return 0;
}
