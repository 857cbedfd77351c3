/*
 * spread.c - stand-in for the Spread group-communication toolkit, written for
 * this project. The daemon: one single-threaded process on 127.0.0.1 that
 * keeps the groups and serialises every message, so all members of a group see
 * its messages and membership changes in one total order.
 *
 * Usage: spread [-p PORT] [-n DAEMON_NAME]   (defaults: 4803, localhost)
 */
#include <errno.h>
#include <fcntl.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <poll.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#include "proto.h"

#define MAX_CONNS 256
#define MAX_GROUPS 256

struct conn {
    int fd; /* -1 when the slot is free */
    int connected;
    int membership;
    char private_group[MAX_GROUP_NAME];
    char *in, *out;
    size_t in_len, in_cap, out_len, out_cap;
};

struct group {
    char name[MAX_GROUP_NAME]; /* "" when the slot is free */
    int num_members;
    int members[MAX_CONNS]; /* indices into conns, in join order */
};

static struct conn conns[MAX_CONNS];
static struct group groups[MAX_GROUPS];
static const char *daemon_name = "localhost";
static group_id next_gid;

static void append(char **buf, size_t *len, size_t *cap, const void *data, size_t n) {
    if (n == 0)
        return;
    if (*len + n > *cap) {
        *cap = (*len + n) * 2;
        *buf = realloc(*buf, *cap);
        if (*buf == NULL) {
            perror("spread: realloc");
            exit(1);
        }
    }
    memcpy(*buf + *len, data, n);
    *len += n;
}

/* Writes as much of c's output as the socket takes now; the rest waits for POLLOUT. */
static void flush(struct conn *c) {
    size_t done = 0;
    while (done < c->out_len) {
        ssize_t n = send(c->fd, c->out + done, c->out_len - done, MSG_NOSIGNAL);
        if (n < 0 && errno == EINTR)
            continue;
        if (n <= 0)
            break;
        done += n;
    }
    memmove(c->out, c->out + done, c->out_len - done);
    c->out_len -= done;
}

static void deliver(struct conn *c, int service_type, const char *sender, int16 mess_type,
    int num_groups, const char (*names)[MAX_GROUP_NAME], int len, const void *body) {
    struct wire w = wire_header(0, service_type, sender, mess_type, num_groups, len);
    append(&c->out, &c->out_len, &c->out_cap, &w, sizeof(w));
    append(&c->out, &c->out_len, &c->out_cap, names, (size_t)num_groups * MAX_GROUP_NAME);
    append(&c->out, &c->out_len, &c->out_cap, body, len);
    flush(c);
}

static struct group *find_group(const char *name) {
    for (int i = 0; i < MAX_GROUPS; i++) {
        if (groups[i].name[0] != '\0' && strcmp(groups[i].name, name) == 0)
            return &groups[i];
    }
    return NULL;
}

static int member_index(const struct group *g, int conn) {
    for (int i = 0; i < g->num_members; i++) {
        if (g->members[i] == conn)
            return i;
    }
    return -1;
}

/* Tells every current member of g about its new membership. */
static void announce(struct group *g, int cause) {
    static char names[MAX_CONNS][MAX_GROUP_NAME];
    struct memb_body body;
    memset(&body, 0, sizeof(body));
    next_gid.id[2]++;
    body.gid = next_gid;
    for (int i = 0; i < g->num_members; i++)
        memcpy(names[i], conns[g->members[i]].private_group, MAX_GROUP_NAME);
    for (int i = 0; i < g->num_members; i++) {
        struct conn *c = &conns[g->members[i]];
        if (c->membership) {
            deliver(c, REG_MEMB_MESS | cause, g->name, 0, g->num_members,
                (const char(*)[MAX_GROUP_NAME])names, sizeof(body), &body);
        }
    }
}

static void join(int conn, const char *name) {
    struct group *g = find_group(name);
    for (int i = 0; g == NULL && i < MAX_GROUPS; i++) {
        if (groups[i].name[0] == '\0') {
            g = &groups[i];
            strcpy(g->name, name);
            g->num_members = 0;
        }
    }
    if (g == NULL || member_index(g, conn) >= 0)
        return;
    g->members[g->num_members++] = conn;
    announce(g, CAUSED_BY_JOIN);
}

static void leave(int conn, struct group *g, int cause) {
    int i = g == NULL ? -1 : member_index(g, conn);
    if (i < 0)
        return;
    memmove(&g->members[i], &g->members[i + 1], (g->num_members - i - 1) * sizeof(int));
    g->num_members--;
    if (g->num_members == 0)
        g->name[0] = '\0';
    else
        announce(g, cause);
}

static void multicast(int conn, const struct wire *w, const char *body) {
    const char *sender = conns[conn].private_group;
    const char(*target)[MAX_GROUP_NAME] = &w->name;
    if (w->name[0] == '#') {
        for (int i = 0; i < MAX_CONNS; i++) {
            if (conns[i].connected && strcmp(conns[i].private_group, w->name) == 0)
                deliver(&conns[i], w->service_type, sender, w->mess_type, 1, target, w->len, body);
        }
        return;
    }
    struct group *g = find_group(w->name);
    for (int i = 0; g != NULL && i < g->num_members; i++)
        deliver(&conns[g->members[i]], w->service_type, sender, w->mess_type, 1, target, w->len,
            body);
}

static void drop(int conn) {
    struct conn *c = &conns[conn];
    if (c->connected) {
        for (int i = 0; i < MAX_GROUPS; i++)
            leave(conn, &groups[i], CAUSED_BY_DISCONNECT);
    }
    close(c->fd);
    free(c->in);
    free(c->out);
    memset(c, 0, sizeof(*c));
    c->fd = -1;
}

/* Answers a connect request; returns 0 when the session is accepted. */
static int accept_session(int conn, const struct wire *w, const char *body) {
    struct conn *c = &conns[conn];
    char name[MAX_GROUP_NAME] = "";
    int result = ACCEPT_SESSION;
    if (w->len >= MAX_GROUP_NAME || memchr(body, '\0', w->len) || memchr(body, '#', w->len))
        result = REJECT_ILLEGAL_NAME;
    else if (w->len == 0)
        snprintf(name, sizeof(name), "c%d", c->fd);
    else
        memcpy(name, body, w->len);
    if (snprintf(c->private_group, MAX_GROUP_NAME, "#%s#%s", name, daemon_name) >= MAX_GROUP_NAME)
        result = REJECT_ILLEGAL_NAME;
    if (result == ACCEPT_SESSION) {
        for (int i = 0; i < MAX_CONNS; i++) {
            if (conns[i].connected && strcmp(conns[i].private_group, c->private_group) == 0)
                result = REJECT_NOT_UNIQUE;
        }
    }
    c->connected = result == ACCEPT_SESSION;
    c->membership = w->mess_type;
    deliver(c, result, c->connected ? c->private_group : "", 0, 0, NULL, 0, NULL);
    return c->connected ? 0 : -1;
}

/* Carries out one request; returns -1 when the connection must be dropped. */
static int handle(int conn, const struct wire *w, const char *body) {
    struct conn *c = &conns[conn];
    if (!c->connected)
        return w->kind == WIRE_CONNECT ? accept_session(conn, w, body) : -1;
    switch (w->kind) {
    case WIRE_JOIN:
        join(conn, w->name);
        return 0;
    case WIRE_MULTICAST:
        multicast(conn, w, body);
        return 0;
    default:
        return -1;
    }
}

/* Reads what has arrived on a connection and carries out each complete request. */
static void receive(int conn) {
    struct conn *c = &conns[conn];
    char chunk[65536];
    ssize_t n = recv(c->fd, chunk, sizeof(chunk), 0);
    if (n < 0 && (errno == EINTR || errno == EAGAIN))
        return;
    if (n <= 0) {
        drop(conn);
        return;
    }
    append(&c->in, &c->in_len, &c->in_cap, chunk, n);
    size_t used = 0;
    while (c->in_len - used >= sizeof(struct wire)) {
        struct wire w;
        memcpy(&w, c->in + used, sizeof(w));
        w.name[MAX_GROUP_NAME - 1] = '\0';
        if (w.len < 0 || w.len > MAX_MESS_LEN) {
            drop(conn);
            return;
        }
        if (c->in_len - used < sizeof(w) + w.len)
            break;
        if (handle(conn, &w, c->in + used + sizeof(w)) < 0) {
            flush(c);
            drop(conn);
            return;
        }
        used += sizeof(w) + w.len;
    }
    memmove(c->in, c->in + used, c->in_len - used);
    c->in_len -= used;
}

int main(int argc, char **argv) {
    int port = DEFAULT_SPREAD_PORT;
    int opt;
    while ((opt = getopt(argc, argv, "p:n:")) != -1) {
        if (opt == 'p' && atoi(optarg) > 0 && atoi(optarg) < 65536) {
            port = atoi(optarg);
        } else if (opt == 'n' && optarg[0] != '\0' && strchr(optarg, '#') == NULL &&
            strlen(optarg) < MAX_GROUP_NAME / 2) {
            daemon_name = optarg;
        } else {
            fprintf(stderr, "usage: spread [-p PORT] [-n DAEMON_NAME]\n");
            return 2;
        }
    }
    signal(SIGPIPE, SIG_IGN);

    int listener = socket(AF_INET, SOCK_STREAM, 0);
    int one = 1;
    setsockopt(listener, SOL_SOCKET, SO_REUSEADDR, &one, sizeof(one));
    struct sockaddr_in addr = daemon_address(port);
    if (listener < 0 || bind(listener, (struct sockaddr *)&addr, sizeof(addr)) != 0 ||
        listen(listener, 64) != 0) {
        perror("spread: cannot listen");
        return 1;
    }
    next_gid.id[0] = (int32)time(NULL);
    next_gid.id[1] = port;
    for (int i = 0; i < MAX_CONNS; i++)
        conns[i].fd = -1;
    fprintf(stderr, "spread: daemon %s listening on 127.0.0.1:%d\n", daemon_name, port);

    static struct pollfd pfds[MAX_CONNS + 1];
    for (;;) {
        for (int i = 0; i < MAX_CONNS; i++) {
            pfds[i].fd = conns[i].fd;
            pfds[i].events = POLLIN | (conns[i].out_len > 0 ? POLLOUT : 0);
            pfds[i].revents = 0;
        }
        pfds[MAX_CONNS].fd = listener;
        pfds[MAX_CONNS].events = POLLIN;
        pfds[MAX_CONNS].revents = 0;
        if (poll(pfds, MAX_CONNS + 1, -1) < 0) {
            if (errno == EINTR)
                continue;
            perror("spread: poll");
            return 1;
        }
        /* Existing connections first, so a closed session frees its name before
         * a new connection asks for it. */
        for (int i = 0; i < MAX_CONNS; i++) {
            if (conns[i].fd < 0 || conns[i].fd != pfds[i].fd)
                continue;
            if (pfds[i].revents & POLLOUT)
                flush(&conns[i]);
            if (pfds[i].revents & (POLLIN | POLLHUP | POLLERR))
                receive(i);
        }
        if (pfds[MAX_CONNS].revents & POLLIN) {
            int fd = accept(listener, NULL, NULL);
            int slot = 0;
            while (slot < MAX_CONNS && conns[slot].fd >= 0)
                slot++;
            if (fd >= 0 && slot == MAX_CONNS) {
                close(fd);
            } else if (fd >= 0) {
                setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof(one));
                fcntl(fd, F_SETFL, O_NONBLOCK);
                conns[slot].fd = fd;
            }
        }
    }
}
