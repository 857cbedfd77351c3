/*
 * sp.h - stand-in for the Spread group-communication toolkit, written for this
 * project. Only the part of the client API that Genie's generated code uses:
 * connecting to the local daemon, joining groups (left when the connection closes), multicasting,
 * receiving messages and membership changes, and a small fd event loop.
 */
#ifndef SP_H
#define SP_H

#ifdef __cplusplus
extern "C" {
#endif

typedef short int16;
typedef int int32;
typedef int mailbox;

#define MAX_GROUP_NAME 32
#define DEFAULT_SPREAD_PORT 4803
#define MAX_MESS_LEN (1 << 20)

/* Service types of regular messages. The daemon delivers every message in one
 * total order, so all of them behave as AGREED_MESS. */
#define RELIABLE_MESS 0x0002
#define FIFO_MESS 0x0004
#define CAUSAL_MESS 0x0008
#define AGREED_MESS 0x0010
#define SAFE_MESS 0x0020
#define REGULAR_MESS 0x003e

/* Service type bits of membership messages. */
#define CAUSED_BY_JOIN 0x0100
#define CAUSED_BY_DISCONNECT 0x0400
#define REG_MEMB_MESS 0x1000
#define MEMBERSHIP_MESS 0x1f00

#define Is_regular_mess(type) (((type) & REGULAR_MESS) != 0)
#define Is_membership_mess(type) (((type) & MEMBERSHIP_MESS) != 0)
#define Is_reg_memb_mess(type) (((type) & REG_MEMB_MESS) != 0)

/* Results: ACCEPT_SESSION from a successful connect, negative codes on errors. */
#define ACCEPT_SESSION 1
#define ILLEGAL_SPREAD -1
#define COULD_NOT_CONNECT -2
#define REJECT_ILLEGAL_NAME -3
#define REJECT_NOT_UNIQUE -4
#define CONNECTION_CLOSED -8
#define ILLEGAL_SESSION -11
#define ILLEGAL_SERVICE -12
#define ILLEGAL_MESSAGE -13
#define ILLEGAL_GROUP -14
#define BUFFER_TOO_SHORT -15
#define GROUPS_TOO_SHORT -16
#define MESSAGE_TOO_LONG -17

typedef struct {
    long sec;
    long usec;
} sp_time;

typedef struct {
    int32 id[3];
} group_id;

typedef struct {
    group_id gid;
} membership_info;

/* spread_name is "PORT" or "PORT@host"; the daemon is always the local one.
 * The private group is "#private_name#daemon_name". */
int SP_connect_timeout(const char *spread_name, const char *private_name, int priority,
    int group_membership, mailbox *mbox, char *private_group, sp_time time_out);
int SP_join(mailbox mbox, const char *group);
int SP_multicast(mailbox mbox, int service_type, const char *group, int16 mess_type,
    int mess_len, const char *mess);
/* Blocks for the next message and returns its length. When the groups or the
 * body do not fit, the message stays queued: *num_groups or *endian_mismatch
 * is set to minus the size needed and GROUPS_TOO_SHORT or BUFFER_TOO_SHORT is
 * returned. */
int SP_receive(mailbox mbox, int *service_type, char sender[MAX_GROUP_NAME], int max_groups,
    int *num_groups, char groups[][MAX_GROUP_NAME], int16 *mess_type, int *endian_mismatch,
    int max_mess_len, char *mess);
int SP_get_memb_info(const char *memb_mess, int service_type, membership_info *memb_info);
int SP_equal_group_ids(group_id g1, group_id g2);
void SP_error(int error);

/* Event loop: E_handle_events polls the attached descriptors forever and calls
 * func(fd, code, data) whenever one is ready. */
#define READ_FD 0
#define WRITE_FD 1
#define EXCEPT_FD 2
#define LOW_PRIORITY 0
#define MEDIUM_PRIORITY 1
#define HIGH_PRIORITY 2

int E_init(void);
int E_attach_fd(int fd, int fd_type, void (*func)(int fd, int code, void *data), int code,
    void *data, int priority);
void E_handle_events(void);

#ifdef __cplusplus
}
#endif

#endif
