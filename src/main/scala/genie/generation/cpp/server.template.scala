/*
 * Renders, with Twirl's template classes and a C++ output format, the source of a replicated
 * server process for one compilation unit. Most of the output is fixed C++ text: a Spread client
 * that tracks which servers share its partition and exchanges knowledge matrices with them. It
 * uses those matrices to decide which servers' updates it must resend. It also holds client work
 * back until every partition member reports that reconciliation is done. Fragments built from
 * allMethods and cMethodName add one update-decoding case and one request-handling case for each
 * method. render and f both forward to apply, so every entry point yields the same text.
 */
package genie.generation.cpp

import genie.ast._
import genie.generation.CppFormat
import genie.generation.Helpers._
import play.twirl.api.{BaseScalaTemplate, Format, Template1}

// Template that generates the C++ source of the server for a compilation unit.
object server extends BaseScalaTemplate[CppFormat.Appendable, Format[CppFormat.Appendable]](CppFormat) with Template1[CompilationUnit, CppFormat.Appendable] {

  /**
   * Returns the rendered source by joining raw text with two fragment lists, each made by mapping
   * over allMethods(cu), so both switches get their cases in the same method order. After the last
   * switch, the emitted handler first runs queued requests, once a group id exists and
   * reconciliation is over. Once every partition member's matrix has arrived, it resends the
   * updates it is responsible for, with at most 50 in flight. Each range runs from the lowest
   * counter any member holds, or updates_sent if higher, up to its own row: own row 9, peers 6 and
   * 8, nothing sent yet, sends counters 6, 7 and 8.
   */
  def apply(implicit cu: CompilationUnit): CppFormat.Appendable = {
    // _display_ folds the sequence into one CppFormat.Appendable; in Twirl, strings given to
    // _display_ pass through the format's escape, while format.raw text is kept verbatim. In the
    // emitted code, a regular membership message on the servers group rebuilds current_partition
    // from group names that match SERVER_GROUP_NAME_FORMAT after a leading '#'. Each server is
    // counted once, and out-of-range numbers are skipped. The handler then stores the new group
    // id, marks every server unfinished and resets received_updates, num_received_matricies and
    // updates_sent. Finally it multicasts its own matrix. Matrices carrying another group id are
    // still merged but not counted, and updates carrying one are ignored.
    _display_ {
      // main maps argument 1..5 to index 0..4 and opens the persistent state. It connects with a 5
      // second timeout and joins its own group, its clients' group and the shared servers group.
      // It starts alone and responsible for every server, then hands the mailbox to the event
      // loop. A PACKET_MATRIX is merged by element-wise maximum. When counted matrices reach
      // partition_size, each absent server i goes to whoever knows most of i, with ties going to
      // the higher index. Example: this_server 0, peer 1 present, row 1 holding 7 and row 0
      // holding 5 for i, so peer 1 takes i; at 5 and 5, peer 1 still does.
      Seq[Any](format.raw("""

#include <assert.h>
#include <stdlib.h>
#include <string.h>
#include <algorithm>
#include <functional>

#include <sp.h>

#include "config.h"
#include "log.h"
#include "packets.h"
#include "server/state.h"
#include "timing.h"

static mailbox mbox;
static int partition_size = 1;
static bool current_partition[NUM_SERVERS] = {0};
static bool responsible_for[NUM_SERVERS] = {0};
// The number of matricies we've received in the current matrix exchange.
static int num_received_matricies = 0;

// In the current partition, the maximum id of updates that we've sent out
// from a particular server. We only want to send out a particular update at
// most once in a partition. Spread will ensure that once we send it, it
// will get to where it needs to go.
static int64_t updates_sent[NUM_SERVERS] = {0};

#define MAX_IN_FLIGHT_UPDATES 50
// This is used for flow control. We keep track of the number of in-flight
// updates, to make sure that it never exceeds a maxiumum value.
static int in_flight_updates = 0;
static char private_group[MAX_GROUP_NAME];

// When this is NULL, then this denotes that there is no current group id.
// After the first membership message, this will change.
static group_id *current_gid = NULL;

static char *buffer = NULL;
static persistent_state_t *state = NULL;

static int this_server = -1;
static char server_group[MAX_GROUP_NAME];

static FramedResponse framed_response_buffer = {0};

// Send out a new matrix every n new messages.
#define RECIEVED_UPDATES_BEFORE_MATRIX_SEND 10
static int received_updates = 0;

static void mbox_read_trigger(int, int, void*);

namespace {

bool finished_reconsiliation[NUM_SERVERS];
std::vector<std::function<void()>> request_queue;
std::vector<AnyUpdate> update_queue;

bool during_reconsiliation() {
    for(int i=0;i<NUM_SERVERS;i++) {
        if(!finished_reconsiliation[i] && current_partition[i])
            return true;
    }
    return false;
}

}

int main(int argc, const char **argv) {try {
    srand(monotonic_nanoseconds());
    for(int i=0;i<NUM_SERVERS;i++) {
        finished_reconsiliation[i] = true;
    }

    if (argc != 2) {
        fprintf(stderr, "USAGE:\n    ./server [1-5]\n");
        return 1;
    }
    this_server = atoi(argv[1]) - 1;
    if (this_server < 0 || this_server > 4)
        FATAL("server number must be in 1..5. got %d", this_server + 1);

    state = persistent_state_open(this_server);

    sp_time spread_timeout;
    spread_timeout.sec = 5;
    spread_timeout.usec = 0;

    snprintf(server_group, sizeof(server_group), SERVER_GROUP_NAME_FORMAT, this_server);

    int ret =
        SP_connect_timeout(SPREAD_NAME, server_group, 0, 1, &mbox, private_group, spread_timeout);
    if (ret != ACCEPT_SESSION)
        FATAL_SPERROR("SP_connect_timeout()", ret);

    // Connection Established. Now join the public server group.
    char server_clients_group[MAX_GROUP_NAME];
    snprintf(server_clients_group, sizeof(server_clients_group), SERVER_CLIENTS_GROUP_NAME_FORMAT,
        this_server);

    ret = SP_join(mbox, server_group);
    if (ret != 0)
        FATAL_SPERROR("SP_join(server_group)", ret);
    ret = SP_join(mbox, server_clients_group);
    if (ret != 0)
        FATAL_SPERROR("SP_join(server_clients_group)", ret);
    ret = SP_join(mbox, SERVERS_GROUP_NAME);
    if (ret != 0)
        FATAL_SPERROR("SP_join(SERVERS_GROUP_NAME)", ret);

    // We assume that we start in a partition with only ourselves.
    current_partition[this_server] = true;
    for (int i = 0; i < NUM_SERVERS; i++) {
        // If we're in a partition with only ourselves, then we're responsible
        // for everyone.
        responsible_for[i] = true;
    }

    // A nice side-effect of using malloc is that memory that malloc returns
    // must be aligned to max_align_t
    // TODO: this needs to be large enough to accomidate membership
    // messages. What's the maxiumum size of a membership message?
    buffer = reinterpret_cast<char*>(malloc(MAX_PACKET_SIZE));

    E_init();
    E_attach_fd(mbox, READ_FD, mbox_read_trigger, 0, NULL, HIGH_PRIORITY);
    E_handle_events();
}catch(const std::exception& ex){
    FATAL("EXCEPTION: %s", ex.what());
}

    return 0;
}

static void mbox_read_trigger(int, int, void*) {
    int ret;
    int service_type = 0;
    char sender[MAX_GROUP_NAME];
#define MAX_TARGET_GROUPS 100
    int num_target_groups = 0;
    char target_groups[MAX_TARGET_GROUPS][MAX_GROUP_NAME];
    short packet_kind = 0;
    int endian_mismatch;
    bool old_during_reconsiliation = during_reconsiliation();

    memset(buffer, 0, MAX_PACKET_SIZE);
    ret = SP_receive(mbox, &service_type, sender, MAX_TARGET_GROUPS, &num_target_groups,
        target_groups, &packet_kind, &endian_mismatch, MAX_PACKET_SIZE, buffer);
    if (ret < 0) {
        // TODO: handle the GROUPS_TOO_SHORT and BUFFER_TOO_SHORT errors specially
        FATAL_SPERROR("SP_receive()", ret);
    }
    if (Is_regular_mess(service_type)) {
        if (num_target_groups == 1 && strcmp(target_groups[0], SERVERS_GROUP_NAME) == 0) {
            switch (packet_kind) {
            case PACKET_RECONSILIATION_FINISHED: {
                reconciliationFinishedPacket* rfp = reinterpret_cast<reconciliationFinishedPacket*>(buffer);
                if(SP_equal_group_ids(*current_gid, rfp->gid)) {
                    if (rfp->from_server >= 0 && rfp->from_server < NUM_SERVERS) {
                        INFO("Server %d finished reconsiliation.", (int)rfp->from_server);
                        finished_reconsiliation[rfp->from_server] = true;
                    } else {
                        WARN("Dropping reconsiliation notice from unknown server %d", (int)rfp->from_server);
                    }
                }
                break;
            }
            case PACKET_MATRIX: {
                matrix_with_group_id_t *matrix = (matrix_with_group_id_t *)buffer;
                // Add in the new matrix.
                for (int i = 0; i < NUM_SERVERS; i++) {
                    for (int j = 0; j < NUM_SERVERS; j++) {
                        if (state->matrix.matrix[i][j] < matrix->matrix.matrix[i][j])
                            state->matrix.matrix[i][j] = matrix->matrix.matrix[i][j];
                    }
                }
                persistent_state_save_matrix(state);
                if (current_gid != NULL && SP_equal_group_ids(*current_gid, matrix->gid)) {
                    num_received_matricies++;
                    if (num_received_matricies == partition_size) {
                        // Calculate new responsibility. We don't need to do this before, since
                        // num_received_matricies was small enough for this to not matter.
                        for (int i = 0; i < NUM_SERVERS; i++) {
                            if (i == this_server) {
                                // We are responsible for ourselves.
                                responsible_for[i] = true;
                            } else if (current_partition[i]) {
                                // If server i is in the current partition, then they'll
                                // be responsible for themselves.
                                responsible_for[i] = false;
                            } else {
                                responsible_for[i] = true;
                                for (int j = 0; j < NUM_SERVERS; j++) {
                                    if (j != this_server &&     // If server j isn't us
                                        current_partition[j] && // and server j is in
                                                                // our part
                                        // and either they know more about i's updates
                                        // than us, or they know exactly as much about
                                        // i's updates as us, and they have a higher
                                        // index than us
                                        (state->matrix.matrix[j][i] >
                                                state->matrix.matrix[this_server][i] ||
                                            (state->matrix.matrix[j][i] ==
                                                    state->matrix.matrix[this_server][i] &&
                                                j > this_server))) {
                                        responsible_for[i] = false;
                                        break;
                                    }
                                }
                            }
                        }
                        char responsibility_string[NUM_SERVERS + 1] = {0};
                        for (int i = 0; i < NUM_SERVERS; i++)
                            responsibility_string[i] = responsible_for[i] ? '1' : '0';
                        INFO("New responsibility: %s", responsibility_string);
                    }
                }
                break;
            }
            """), _display_(allMethods(cu).map { meth =>
        // Each method gets a case that rebuilds Update_<name> from the received bytes through a
        // Boost text archive, using ret, the length SP_receive returned, to size the copy. The
        // name from cMethodName is spliced into the case label and the type name, so matching
        // PACKET_UPDATE_ and Update_ symbols must exist in the generated C++. A copy coming back
        // from this server's private group lowers in_flight_updates, balancing the increment made
        // when it was multicast. Only updates carrying the current group id count. Every tenth one
        // triggers a fresh matrix multicast and resets the count to zero. During reconciliation
        // the update is queued, then sorted by sortKey and applied afterwards.
        _display_(Seq[Any](format.raw("""
                case PACKET_UPDATE_"""), _display_(cMethodName(meth)), format.raw(""": {
                    std::string str(buffer, ret);
                    std::stringstream ss(str);
                    Update_"""), _display_(cMethodName(meth)), format.raw(""" update;
                    {
                        boost::archive::text_iarchive ia(ss);
                        // read class state from archive
                        ia >> update;
                    }
                    if (strcmp(sender, private_group) == 0)
                        in_flight_updates--;
                    if (current_gid != NULL && SP_equal_group_ids(update.gid, *current_gid)) {
                        received_updates++;
                        if (received_updates == RECIEVED_UPDATES_BEFORE_MATRIX_SEND) {
                            // send out a new matrix, since we've hit the threshold.
                            matrix_with_group_id_t packet = {0};
                            packet.matrix = state->matrix;
                            packet.gid = *current_gid;
                            ret = SP_multicast(mbox, AGREED_MESS, SERVERS_GROUP_NAME, PACKET_MATRIX,
                                sizeof(packet), (const char *)&packet);
                            if (ret < 0)
                                FATAL_SPERROR("SP_multicast()", ret);
                            received_updates = 0;
                        }
                        if(during_reconsiliation()) {
                            // Step two
                            INFO("%s", "Queueing update for after reconsiliation");
                            update_queue.push_back(update);
                        } else {
                            persistent_state_add_update(state, &update);
                        }
                    }
                    break;
                }
            """)))
      }), format.raw("""
            /*case PACKET_UPDATE: {
                update_with_group_id_t *packet = (update_with_group_id_t *)buffer;
                // This function will persist to disk, update the lamport timestamp, and our
                // matrix, and reject this update if we've already gotten it, or if we're not
                // ready for it.
                persistent_state_add_update(state, &packet->update);
                if (strcmp(sender, private_group) == 0)
                    in_flight_updates--;
                if (current_gid != NULL && SP_equal_group_ids(packet->gid, *current_gid)) {
                    received_updates++;
                    if (received_updates == RECIEVED_UPDATES_BEFORE_MATRIX_SEND) {
                        // send out a new matrix, since we've hit the threshold.
                        matrix_with_group_id_t packet = {0};
                        packet.matrix = state->matrix;
                        packet.gid = *current_gid;
                        ret = SP_multicast(mbox, AGREED_MESS, SERVERS_GROUP_NAME, PACKET_MATRIX,
                            sizeof(packet), (const char *)&packet);
                        if (ret < 0)
                            FATAL_SPERROR("SP_multicast()", ret);
                        received_updates = 0;
                    }
                }
                break;
            }*/
            default:
                WARN("Dropping packet of unknown kind %d from servers group", (int)packet_kind);
                break;
            }
        } else if (num_target_groups == 1 && strcmp(target_groups[0], server_group) == 0) {
            switch (packet_kind) {
            """), _display_(allMethods(cu).map { meth =>
        // Client requests arrive on this server's own group. The case copies the sender name and
        // payload into strings captured by value, because buffer is overwritten by the next
        // receive and the lambda runs later from request_queue. The lambda decodes Request_<name>,
        // returning with a warning if the archive throws. It wraps the request in an Update_ with
        // a fresh id and the current group id, runs it on state->objects and serializes the
        // response. The reply goes to the sender in frames of up to FRAMED_RESPONSE_DATA_SIZE
        // bytes, only the last flagged. Each frame sends the whole struct, with this_length
        // marking the valid bytes: at size 100, 250 bytes become 100, 100, 50.
        _display_(Seq[Any](format.raw("""
            case PACKET_REQUEST_"""), _display_(cMethodName(meth)), format.raw(""": {
                std::string captured_sender(sender);
                std::string str(buffer, ret);
                request_queue.push_back([captured_sender, str](){
                    int ret;
                    std::stringstream ss(str);
                    std::stringstream response_stream;
                    {
                        Request_"""), _display_(cMethodName(meth)), format.raw(""" request;
                        try {
                            boost::archive::text_iarchive ia(ss);
                            // read class state from archive
                            ia >> request;
                        } catch (const std::exception& ex) {
                            WARN("Dropping malformed request %s: %s", """"), _display_(cMethodName(meth)), format.raw("""", ex.what());
                            return;
                        }
                        INFO("Got request %s", """"), _display_(cMethodName(meth)), format.raw("""");
                        Update_"""), _display_(cMethodName(meth)), format.raw(""" update;
                        update.req = request;
                        state->giveUpdateNewId(&update);
                        update.gid = *current_gid; // shouldn't be captured
                        boost::archive::text_oarchive oa(response_stream);
                        auto response = update.run(state->objects);
                        oa << response;
                        """), _display_(if (meth.hasSideEffect) {
          // Only methods whose hasSideEffect holds get this block, and even then the update is
          // persisted only when the response carries an empty error_message. Methods without side
          // effects answer the client without recording anything, so their updates never enter the
          // state that the send loop replicates. The extra false argument appears only on this
          // path; received updates use the two-argument call.
          _display_(Seq[Any](format.raw("""
                        if(response.error_message.size() == 0) {
                            persistent_state_add_update(state, &update, false);
                        }
                        """)))
        }), format.raw("""
                    }
                    std::string out = response_stream.str();
                    const char* data = out.data();
                    size_t size = out.size();
                    while(size > 0) {
                        framed_response_buffer.this_length = size;
                        if(framed_response_buffer.this_length > FRAMED_RESPONSE_DATA_SIZE)
                            framed_response_buffer.this_length = FRAMED_RESPONSE_DATA_SIZE;
                        memcpy(framed_response_buffer.data, data, framed_response_buffer.this_length);
                        data += framed_response_buffer.this_length;
                        size -= framed_response_buffer.this_length;
                        framed_response_buffer.is_last_frame = (size == 0);
                        ret = SP_multicast(mbox, AGREED_MESS, captured_sender.c_str(), PACKET_RESPONSE_"""), _display_(cMethodName(meth)), format.raw(""",
                            sizeof(framed_response_buffer), reinterpret_cast<char*>(&framed_response_buffer));
                        if(ret < 0)
                            FATAL_SPERROR("SP_multicast()", ret);
                    }
                });
                break;
            }
            """)))
      }), format.raw("""
            /*case PACKET_SEND_MESSAGE: {
                update_contents_t contents = {{{0}}};
                contents.message = *((message_t *)buffer);
                persistent_state_new_update(state, UPDATE_TYPE_MESSAGE, &contents);
                break;
            }
            case PACKET_LIST_MESSAGES: {
                const char *username = ((list_messages_request_t *)buffer)->user;
                mailbox_t *mb = state->mailboxes;
                while (mb != NULL && strcmp(mb->username, username) != 0) {
                    mb = mb->next;
                }
                if (mb == NULL || strcmp(mb->username, username) != 0) {
                    list_messages_response_t out = {0};
                    out.len = 0;
                    ret = SP_multicast(mbox, AGREED_MESS, sender, PACKET_LIST_MESSAGES_RESPONSE,
                        sizeof(list_messages_response_t), (const char *)&out);
                    if (ret < 0)
                        FATAL_SPERROR("SP_multicast()", ret);
                } else {
                    int32_t number_of_messages = mb->length;
                    int number_of_responses =
                        number_of_messages / MESSAGES_PER_LIST_MESSAGE_RESPONSE;
                    if (number_of_messages % MESSAGES_PER_LIST_MESSAGE_RESPONSE != 0 ||
                        number_of_messages == 0)
                        number_of_responses++;
                    flattened_message_t *msg = mb->flattened_messages;
                    for (int i = 0; i < number_of_responses; i++) {
                        list_messages_response_t out = {0};
                        out.more_responses = (i + 1 < number_of_responses);
                        assert(number_of_messages >= 0);
                        out.len = number_of_messages;
                        if (out.len > MESSAGES_PER_LIST_MESSAGE_RESPONSE)
                            out.len = MESSAGES_PER_LIST_MESSAGE_RESPONSE;
                        number_of_messages -= out.len;
                        for (int j = 0; j < out.len; j++) {
                            while (!msg->present) {
                                msg = msg->next;
                                assert(msg);
                            }
                            assert(msg);
                            assert(msg->present);
                            assert(!msg->deleted);
                            out.messages[j].id.id = msg->id;
                            out.messages[j].id.lamport_timestamp = msg->lamport_timestamp;
                            strcpy(out.messages[j].id.username, msg->message.headers.recipient);
                            out.messages[j].headers = msg->message.headers;
                            out.messages[j].unread = !msg->been_read;
                            msg = msg->next;
                        }
                        ret = SP_multicast(mbox, AGREED_MESS, sender, PACKET_LIST_MESSAGES_RESPONSE,
                            sizeof(list_messages_response_t), (const char *)&out);
                        if (ret < 0)
                            FATAL_SPERROR("SP_multicast()", ret);
                    }
                }
                break;
            }
            case PACKET_READ_MESSAGE: {
                bool been_read;
                message_id_t *mid = (message_id_t *)buffer;
                message_t *message = persistent_state_get_message(state, *mid, &been_read);
                read_message_response_t resp = {{0}};
                if (message != NULL) {
                    resp.id = mid->id;
                    resp.message_not_found = false;
                    resp.message = *message;
                    assert(strcmp(message->headers.recipient, mid->username) == 0);
                    // This if statement isn't needed for correctness. It's just used so that we
                    // don't sent messages when we don't need to.
                    if (!been_read) {
                        update_contents_t contents = {{{0}}};
                        contents.applies_to_message = *mid;
                        // This will take care of updating the matrix.
                        persistent_state_new_update(state, UPDATE_TYPE_MARK_READ, &contents);
                    }
                } else {
                    resp.id = mid->id;
                    resp.message_not_found = true;
                }
                ret = SP_multicast(mbox, AGREED_MESS, sender, PACKET_READ_MESSAGE_RESPONSE,
                    sizeof(resp), (const char *)&resp);
                if (ret < 0)
                    FATAL_SPERROR("SP_multicast()", ret);
                break;
            }
            case PACKET_DELETE_MESSAGE: {
                message_id_t *mid = (message_id_t *)buffer;
                update_contents_t contents = {{{0}}};
                contents.applies_to_message = *mid;
                // This will take care of updating the matrix.
                persistent_state_new_update(state, UPDATE_TYPE_MARK_DELETED, &contents);
                break;
            }*/
            case PACKET_REQUEST_PARTITION: {
                current_partition_response_t resp;
                for (int i = 0; i < NUM_SERVERS; i++)
                    resp.is_in_partition[i] = current_partition[i];
                ret = SP_multicast(mbox, AGREED_MESS, sender, PACKET_CURRENT_PARTITION_RESPONSE,
                    sizeof(resp), (const char *)&resp);
                if (ret < 0)
                    FATAL_SPERROR("SP_multicast()", ret);
                break;
            }
            default:
                WARN("Dropping packet of unknown kind %d from client", (int)packet_kind);
                break;
            }
        }
    } else if (Is_membership_mess(service_type)) {
        membership_info memb_info;
        ret = SP_get_memb_info(buffer, service_type, &memb_info);
        if (ret < 0)
            FATAL_SPERROR("SP_get_memb_info()", ret);
        if (Is_reg_memb_mess(service_type) && strcmp(sender, SERVERS_GROUP_NAME) == 0) {
            for (int i = 0; i < NUM_SERVERS; i++)
                current_partition[i] = false;
            partition_size = 1;
            current_partition[this_server] = true;
            for (int i = 0; i < num_target_groups; i++) {
                int32_t server_number = 0;
                ret = sscanf(target_groups[i], "#" SERVER_GROUP_NAME_FORMAT, &server_number);
                if (ret == 1 && server_number >= 0 && server_number < NUM_SERVERS) {
                    if (!current_partition[server_number]) {
                        current_partition[server_number] = true;
                        partition_size++;
                    }
                }
            }
            char partition_string[NUM_SERVERS + 1] = {0};
            for (int i = 0; i < NUM_SERVERS; i++)
                partition_string[i] = current_partition[i] ? '1' : '0';
            INFO("New partition: %s", partition_string);
            INFO("%s", "resetting reconsiliation lock");

            if (current_gid == NULL)
                current_gid = new group_id;
            *current_gid = memb_info.gid;

            // Step one
            for(int i=0;i<NUM_SERVERS;i++) {
                finished_reconsiliation[i] = false;
            }
            received_updates = 0;

            matrix_with_group_id_t packet = {0};
            packet.matrix = state->matrix;
            packet.gid = *current_gid;
            ret = SP_multicast(mbox, AGREED_MESS, SERVERS_GROUP_NAME, PACKET_MATRIX, sizeof(packet),
                (const char *)&packet);
            if (ret < 0)
                FATAL_SPERROR("SP_multicast()", ret);
            num_received_matricies = 0;
            for (int i = 0; i < NUM_SERVERS; i++)
                updates_sent[i] = 0;
        }
    } else {
        WARN("Unknown service type: %d", service_type);
    }

    INFO("%s", "MATRIX:");
    for (int i = 0; i < NUM_SERVERS; i++) {
        INFO("%" PRId64 " %" PRId64 " %" PRId64 " %" PRId64 " %" PRId64 "",
            state->matrix.matrix[i][0], state->matrix.matrix[i][1], state->matrix.matrix[i][2],
            state->matrix.matrix[i][3], state->matrix.matrix[i][4]);
    }
    // Before we receive, we should send anything that we want to, in this
    // iteration, since SP_receive WILL block.
    // partition_size is used in this comparison (not partition_size - 1),
    // since we will receive our own matrix as well.
    // NOTE: since updates are sent at the beginning of the loop, we will
    // immediately send out updates that we have just created, in response
    // to a client (we won't send out updates, even new updates, while the
    // matrix exchange is happening)
    if(current_gid != NULL && !during_reconsiliation()) {
        // Step four of the new reconsiliation
        for(auto& x : request_queue) {
            x();
            INFO("%s", "Running update callback");
        }
        request_queue.clear();
    }
    if (num_received_matricies >= partition_size && in_flight_updates < MAX_IN_FLIGHT_UPDATES) {
        bool anything_left_to_send = false;
        for (int i = 0; i < NUM_SERVERS; i++) {
            if (responsible_for[i]) {
                int64_t max_to_send = state->matrix.matrix[this_server][i];
                int64_t min_to_send = max_to_send;
                for (int j = 0; j < NUM_SERVERS; j++) {
                    if (current_partition[j] && state->matrix.matrix[j][i] < min_to_send)
                        min_to_send = state->matrix.matrix[j][i];
                }
                if (updates_sent[i] > min_to_send)
                    min_to_send = updates_sent[i];
                auto iter = state->updates[i].begin();
                while (iter != state->updates[i].end()) {
                    if (Update::from_variant(*iter).id.counter == min_to_send)
                        break;
                   iter++;
                }
                anything_left_to_send = anything_left_to_send || min_to_send < max_to_send;
                for (int id = min_to_send;
                     id < max_to_send && in_flight_updates < MAX_IN_FLIGHT_UPDATES; id++) {
                    INFO("sending (%d, %d)", i, id);
                    in_flight_updates++;
                    assert(iter != state->updates[i].end());
                    Update& update = Update::from_variant(*iter);
                    assert(update.id.server == i);
                    assert(update.id.counter == id);
                    int pt;
                    std::string out = update.makeUpdatePacket(current_gid, &pt);

                    ret = SP_multicast(mbox, AGREED_MESS, SERVERS_GROUP_NAME, pt,
                        out.size(), out.data());
                    if (ret < 0)
                        FATAL_SPERROR("SP_multicast()", ret);
                    if (updates_sent[i] < id + 1)
                        updates_sent[i] = id + 1;
                    iter++;
                }
            }
        }
        if(!anything_left_to_send && !finished_reconsiliation[this_server]) {
            INFO("%s", "We finished reconsiling. Sending out our notice.");
            finished_reconsiliation[this_server] = true;
            reconciliationFinishedPacket pkt;
            pkt.gid = *current_gid;
            pkt.from_server = this_server;
            ret = SP_multicast(mbox, AGREED_MESS, SERVERS_GROUP_NAME, PACKET_RECONSILIATION_FINISHED,
                sizeof(pkt), reinterpret_cast<const char*>(&pkt));
            if (ret < 0)
                FATAL_SPERROR("SP_multicast()", ret);
            
        }
    }
    if(!during_reconsiliation() && old_during_reconsiliation) {
        // Step three
        INFO("%s", "applying updates that we had queued");
        std::sort(update_queue.begin(), update_queue.end(), [](AnyUpdate& a, AnyUpdate& b) {
            return Update::from_variant(a).sortKey() < Update::from_variant(b).sortKey();
        });
        for(auto& x : update_queue) {
            auto& update = Update::from_variant(x);
            persistent_state_add_update(state, &update);
        }
        update_queue.clear();
    }
}

"""))
    }
  }

  /**
   * Twirl's Template1 entry point forwards the unit explicitly to apply, which declares it
   * implicit. Callers can therefore render without having a CompilationUnit in implicit scope.
   */
  def render(cu: CompilationUnit): CppFormat.Appendable = apply(cu)

  /**
   * Exposes the template as a plain function value that gives the same result as render, for
   * callers that pass templates around as functions.
   */
  def f: CompilationUnit => CppFormat.Appendable = (cu) => apply(cu)

  /**
   * Returns this object typed as its own singleton type, so callers can refer to the template
   * itself.
   */
  def ref: this.type = this

}
