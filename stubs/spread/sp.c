/*
 * sp.c - stand-in for the Spread group-communication toolkit, written for this
 * project. The client library (libspread): it talks to the local spread daemon
 * over TCP on 127.0.0.1, and holds the E_ event loop.
 */
#include <errno.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#include "proto.h"

/* Sends (or, when receiving, reads) exactly len bytes. */
static int transfer_all(int fd, char *p, size_t len, int receiving) {
    while (len > 0) {
        ssize_t n = receiving ? recv(fd, p, len, 0) : send(fd, p, len, MSG_NOSIGNAL);
        if (n < 0 && errno == EINTR)
            continue;
        if (n <= 0)
            return CONNECTION_CLOSED;
        p += n;
        len -= n;
    }
    return 0;
}

static int send_all(int fd, const void *data, size_t len) {
    return transfer_all(fd, (char *)data, len, 0);
}

static int recv_all(int fd, void *data, size_t len) {
    return transfer_all(fd, data, len, 1);
}

/* The header of the next message on a mailbox, when SP_receive has read it
 * but left the message queued because the caller's buffer was too short. */
#define MAX_MAILBOXES 1024
static struct wire held[MAX_MAILBOXES];
static char has_held[MAX_MAILBOXES];

static int send_request(mailbox mbox, int kind, int service_type, const char *name,
    int mess_type, int len, const char *body) {
    struct wire w = wire_header(kind, service_type, name, mess_type, 0, len);
    int ret = send_all(mbox, &w, sizeof(w));
    if (ret == 0 && len > 0)
        ret = send_all(mbox, body, len);
    return ret;
}

static int valid_group(const char *group) {
    return group != NULL && group[0] != '\0' && strlen(group) < MAX_GROUP_NAME;
}

int SP_connect_timeout(const char *spread_name, const char *private_name, int priority,
    int group_membership, mailbox *mbox, char *private_group, sp_time time_out) {
    (void)priority;
    int port = DEFAULT_SPREAD_PORT;
    if (spread_name != NULL && spread_name[0] != '\0' && spread_name[0] != '@') {
        char *end;
        long p = strtol(spread_name, &end, 10);
        if ((*end != '\0' && *end != '@') || p <= 0 || p > 65535)
            return ILLEGAL_SPREAD;
        port = (int)p;
    }
    if (private_name == NULL)
        private_name = "";
    if (strlen(private_name) >= MAX_GROUP_NAME)
        return REJECT_ILLEGAL_NAME;

    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd < 0)
        return COULD_NOT_CONNECT;
    int one = 1;
    setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof(one));
    struct sockaddr_in addr = daemon_address(port);
    if (connect(fd, (struct sockaddr *)&addr, sizeof(addr)) != 0) {
        close(fd);
        return COULD_NOT_CONNECT;
    }

    int ret = send_request(fd, WIRE_CONNECT, 0, "", group_membership != 0,
        (int)strlen(private_name), private_name);
    struct pollfd pfd = { fd, POLLIN, 0 };
    long timeout_ms = time_out.sec * 1000 + time_out.usec / 1000;
    if (ret == 0 && poll(&pfd, 1, timeout_ms > 0 ? (int)timeout_ms : -1) != 1)
        ret = COULD_NOT_CONNECT;
    struct wire reply;
    if (ret == 0)
        ret = recv_all(fd, &reply, sizeof(reply));
    if (ret == 0 && reply.service_type != ACCEPT_SESSION)
        ret = reply.service_type;
    if (ret != 0) {
        close(fd);
        return ret;
    }
    if (fd >= MAX_MAILBOXES) {
        close(fd);
        return COULD_NOT_CONNECT;
    }
    has_held[fd] = 0;
    reply.name[MAX_GROUP_NAME - 1] = '\0';
    strcpy(private_group, reply.name);
    *mbox = fd;
    return ACCEPT_SESSION;
}

int SP_join(mailbox mbox, const char *group) {
    if (!valid_group(group) || group[0] == '#')
        return ILLEGAL_GROUP;
    return send_request(mbox, WIRE_JOIN, 0, group, 0, 0, NULL);
}

int SP_multicast(mailbox mbox, int service_type, const char *group, int16 mess_type,
    int mess_len, const char *mess) {
    if (!Is_regular_mess(service_type) || (service_type & ~REGULAR_MESS) != 0)
        return ILLEGAL_SERVICE;
    if (!valid_group(group))
        return ILLEGAL_GROUP;
    if (mess_len < 0 || (mess_len > 0 && mess == NULL))
        return ILLEGAL_MESSAGE;
    if (mess_len > MAX_MESS_LEN)
        return MESSAGE_TOO_LONG;
    int ret = send_request(mbox, WIRE_MULTICAST, service_type, group, mess_type, mess_len, mess);
    return ret < 0 ? ret : mess_len;
}

int SP_receive(mailbox mbox, int *service_type, char sender[MAX_GROUP_NAME], int max_groups,
    int *num_groups, char groups[][MAX_GROUP_NAME], int16 *mess_type, int *endian_mismatch,
    int max_mess_len, char *mess) {
    if (mbox < 0 || mbox >= MAX_MAILBOXES)
        return ILLEGAL_SESSION;
    struct wire *w = &held[mbox];
    int ret;
    if (!has_held[mbox] && (ret = recv_all(mbox, w, sizeof(*w))) < 0)
        return ret;
    has_held[mbox] = 1;
    if (w->num_groups > max_groups || w->len > max_mess_len) {
        *num_groups = w->num_groups > max_groups ? -w->num_groups : 0;
        *endian_mismatch = w->len > max_mess_len ? -w->len : 0;
        return w->num_groups > max_groups ? GROUPS_TOO_SHORT : BUFFER_TOO_SHORT;
    }
    has_held[mbox] = 0;
    if ((ret = recv_all(mbox, groups, (size_t)w->num_groups * MAX_GROUP_NAME)) < 0 ||
        (ret = recv_all(mbox, mess, w->len)) < 0)
        return ret;
    *service_type = w->service_type;
    memcpy(sender, w->name, MAX_GROUP_NAME);
    *num_groups = w->num_groups;
    *mess_type = (int16)w->mess_type;
    *endian_mismatch = 0;
    return w->len;
}

int SP_get_memb_info(const char *memb_mess, int service_type, membership_info *memb_info) {
    if (!Is_membership_mess(service_type))
        return ILLEGAL_MESSAGE;
    struct memb_body body;
    memcpy(&body, memb_mess, sizeof(body));
    memb_info->gid = body.gid;
    return 0;
}

int SP_equal_group_ids(group_id g1, group_id g2) {
    return g1.id[0] == g2.id[0] && g1.id[1] == g2.id[1] && g1.id[2] == g2.id[2];
}

void SP_error(int error) {
    const char *text;
    switch (error) {
    case ACCEPT_SESSION: text = "session accepted"; break;
    case ILLEGAL_SPREAD: text = "illegal spread name (expected \"PORT\" or \"PORT@host\")"; break;
    case COULD_NOT_CONNECT: text = "could not connect: is the spread daemon running?"; break;
    case REJECT_ILLEGAL_NAME: text = "connection rejected: illegal private name"; break;
    case REJECT_NOT_UNIQUE: text = "connection rejected: private name already in use"; break;
    case CONNECTION_CLOSED: text = "connection to the spread daemon closed"; break;
    case ILLEGAL_SESSION: text = "illegal session"; break;
    case ILLEGAL_SERVICE: text = "illegal service type"; break;
    case ILLEGAL_MESSAGE: text = "illegal message"; break;
    case ILLEGAL_GROUP: text = "illegal group name"; break;
    case BUFFER_TOO_SHORT: text = "message buffer too short"; break;
    case GROUPS_TOO_SHORT: text = "groups array too short"; break;
    case MESSAGE_TOO_LONG: text = "message too long"; break;
    default: text = "unknown error"; break;
    }
    fprintf(stderr, "SP_error: (%d) %s\n", error, text);
}

#define MAX_EVENT_FDS 64

static struct {
    int fd;
    short events;
    void (*func)(int fd, int code, void *data);
    int code;
    void *data;
} handlers[MAX_EVENT_FDS];
static int num_handlers = 0;

int E_init(void) {
    num_handlers = 0;
    return 0;
}

int E_attach_fd(int fd, int fd_type, void (*func)(int fd, int code, void *data), int code,
    void *data, int priority) {
    (void)priority;
    static const short events[] = { POLLIN, POLLOUT, POLLPRI };
    if (fd < 0 || fd_type < READ_FD || fd_type > EXCEPT_FD || num_handlers == MAX_EVENT_FDS)
        return -1;
    handlers[num_handlers].fd = fd;
    handlers[num_handlers].events = events[fd_type];
    handlers[num_handlers].func = func;
    handlers[num_handlers].code = code;
    handlers[num_handlers].data = data;
    num_handlers++;
    return 0;
}

void E_handle_events(void) {
    struct pollfd pfds[MAX_EVENT_FDS];
    for (;;) {
        int n = num_handlers;
        for (int i = 0; i < n; i++) {
            pfds[i].fd = handlers[i].fd;
            pfds[i].events = handlers[i].events;
            pfds[i].revents = 0;
        }
        if (poll(pfds, n, -1) < 0) {
            if (errno == EINTR)
                continue;
            perror("E_handle_events: poll");
            exit(1);
        }
        for (int i = 0; i < n; i++) {
            if (pfds[i].revents != 0)
                handlers[i].func(handlers[i].fd, handlers[i].code, handlers[i].data);
        }
    }
}
