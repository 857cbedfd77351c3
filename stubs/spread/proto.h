/*
 * proto.h - stand-in for the Spread group-communication toolkit, written for
 * this project. The wire format between libspread and the spread daemon: both
 * run on the same machine, so integers travel in host byte order.
 *
 * Every message, either way, is a struct wire header, then num_groups names of
 * MAX_GROUP_NAME bytes each, then len bytes of body.
 * - Client to daemon: kind is a WIRE_* request and name the target group (for
 *   WIRE_CONNECT, the body is the private name and mess_type is the
 *   group_membership flag).
 * - Daemon to client: kind is 0, service_type the message's service type (or,
 *   in the reply to WIRE_CONNECT, ACCEPT_SESSION or an error code) and name
 *   the sender (in that reply, the private group).
 * The body of a membership message is a struct memb_body.
 */
#ifndef SPREAD_PROTO_H
#define SPREAD_PROTO_H

#include <arpa/inet.h>
#include <netinet/in.h>
#include <string.h>

#include "sp.h"

enum { WIRE_CONNECT = 1, WIRE_JOIN, WIRE_MULTICAST };

struct wire {
    int32 kind;
    int32 service_type;
    int32 mess_type;
    int32 num_groups;
    int32 len;
    char name[MAX_GROUP_NAME];
};

/* Where the daemon listens: this machine only. */
static inline struct sockaddr_in daemon_address(int port) {
    struct sockaddr_in addr;
    memset(&addr, 0, sizeof(addr));
    addr.sin_family = AF_INET;
    addr.sin_port = htons(port);
    addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    return addr;
}

/* A header with the given fields and the rest zero; name is cut to fit. */
static inline struct wire wire_header(int kind, int service_type, const char *name,
    int mess_type, int num_groups, int len) {
    struct wire w;
    memset(&w, 0, sizeof(w));
    w.kind = kind;
    w.service_type = service_type;
    w.mess_type = mess_type;
    w.num_groups = num_groups;
    w.len = len;
    strncpy(w.name, name, MAX_GROUP_NAME - 1);
    return w;
}

struct memb_body {
    group_id gid;
};

#endif
