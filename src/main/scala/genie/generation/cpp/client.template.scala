/*
 * Generates the source of a C++ command-line client that sends one request to a server group
 * through the Spread toolkit and prints the reply as JSON. The fixed text sets up JSON converters
 * for tuples, unique ids and error replies. Loops over cu.classes and Helpers.allMethods(cu) add
 * one JSON serializer per class and one per method response type. A second loop over the same
 * methods emits one dispatch branch per method in run. The generated main connects, reads {"name",
 * "params"} from stdin, calls run and prints its result.
 */
package genie.generation.cpp

import genie.generation._
import genie.ast._

/**
 * Twirl template object that renders C++ source in CppFormat from one CompilationUnit. It is a
 * singleton, so it holds no per-render state; everything comes from cu.
 */
object client extends play.twirl.api.BaseScalaTemplate[CppFormat.Appendable,play.twirl.api.Format[CppFormat.Appendable]](CppFormat) with play.twirl.api.Template1[CompilationUnit,CppFormat.Appendable] {

  /**
   * cu is implicit so nested template calls can pick it up. The output depends on the iteration
   * order of cu.classes and Helpers.allMethods(cu), because both the serializer blocks and the
   * command branches repeat in that order.
   */
  def apply/*1.2*/(implicit cu: CompilationUnit):CppFormat.Appendable = {
    // _display_ joins the raw fragments and the loop results into one CppFormat value. Loops yield
    // sequences that are flattened in place, so an empty class map or method list simply adds
    // nothing.
    _display_ {
      {
// The emitted main expects one argument, a 1-based server number: "3" gives current_server 2 and
// the group "server-2", and any other argument count exits with status 0. Each generated method
// branch opens with "else if", which is valid C++ only because the two built-in commands always
// come first in run. A reply can span several frames: readPacketOfKind skips non-regular messages
// and asserts the packet kind, and frames are appended until is_last_frame is set.
// tuple_json_setter reads index sizeof...(XS) - n, so for a 3-tuple n=3,2,1 fills slots 0,1,2, and
// tuple_json_helper recurses before pushing, giving the same order.
Seq[Any](format.raw/*2.1*/("""

"""),format.raw("""#define FATAL_CALLBACK(fmt, ...) do"""),format.raw("""{"""),format.raw(""" """),format.raw("""snprintf(err_buf, sizeof(err_buf), fmt, __VA_ARGS__); fatal_json_err(); """),format.raw("""}"""),format.raw(""" """),format.raw("""while(0)

namespace """),format.raw("""{"""),format.raw("""
    """),format.raw("""char err_buf[4096] = """),format.raw("""{"""),format.raw("""0"""),format.raw("""}"""),format.raw(""";
    
    void fatal_json_err();
"""),format.raw("""}"""),format.raw("""

"""),format.raw("""#include <assert.h>
#include <sp.h>
#include <stdlib.h>
#include <string.h>
#include <iostream>
#include <sstream>

#include "config.h"
#include "log.h"
#include "packets.h"
#include "timing.h"

#include "json.hpp"

using json = nlohmann::json;

namespace """),format.raw/*36.11*/("""{"""),format.raw/*36.12*/("""

    """),format.raw/*38.5*/("""void fatal_json_err() """),format.raw/*38.27*/("""{"""),format.raw/*38.28*/("""
        """),format.raw/*40.9*/("""json j;
        j["__error_message__"] = err_buf;
        std::string out = j.dump();
        printf("%s\n", out.c_str());
        fflush(stdout);
    """),format.raw/*45.5*/("""}"""),format.raw/*45.6*/("""

"""),format.raw/*47.1*/("""template<size_t n, typename... T>
struct tuple_json_helper """),format.raw/*48.26*/("""{"""),format.raw/*48.27*/("""
    """),format.raw/*49.5*/("""static void run(const std::tuple<T...>& t, json& fields) """),format.raw/*49.62*/("""{"""),format.raw/*49.63*/("""
        """),format.raw/*51.9*/("""tuple_json_helper<n-1, T...>::run(t, fields);
        fields.push_back(std::get<n-1>(t));
    """),format.raw/*53.5*/("""}"""),format.raw/*53.6*/("""
"""),format.raw/*54.1*/("""}"""),format.raw/*54.2*/(""";
template<typename... T>
struct tuple_json_helper<0, T...> """),format.raw/*56.35*/("""{"""),format.raw/*56.36*/("""
    """),format.raw/*57.5*/("""static void run(const std::tuple<T...>&, json&)"""),format.raw/*57.52*/("""{"""),format.raw/*57.53*/("""}"""),format.raw/*57.54*/("""
"""),format.raw/*58.1*/("""}"""),format.raw/*58.2*/(""";

template<size_t n, typename... T>
struct tuple_json_setter;

template<size_t n, typename T, typename... TS>
struct tuple_json_setter<n, T, TS...> """),format.raw/*64.39*/("""{"""),format.raw/*64.40*/("""
    """),format.raw/*65.5*/("""template<typename... XS>
    static void set(std::tuple<XS...>& t, const json& fields) """),format.raw/*66.63*/("""{"""),format.raw/*66.64*/("""
        """),format.raw/*67.9*/("""std::get<sizeof...(XS) - n>(t) = fields[sizeof...(XS) - n].get<T>();
        tuple_json_setter<n - 1, TS...>::set(t, fields);
    """),format.raw/*69.5*/("""}"""),format.raw/*69.6*/("""
"""),format.raw/*70.1*/("""}"""),format.raw/*70.2*/(""";
template<typename... TS>
struct tuple_json_setter<0, TS...> """),format.raw/*72.36*/("""{"""),format.raw/*72.37*/("""
    """),format.raw/*73.5*/("""template<typename... XS>
    static void set(std::tuple<XS...>&, const json&) """),format.raw/*74.54*/("""{"""),format.raw/*74.55*/("""}"""),format.raw/*74.56*/("""
"""),format.raw/*75.1*/("""}"""),format.raw/*75.2*/(""";

"""),format.raw/*77.1*/("""}"""),format.raw/*77.2*/("""

"""),format.raw/*79.1*/("""namespace nlohmann """),format.raw/*79.20*/("""{"""),format.raw/*79.21*/("""
    """),format.raw/*80.5*/("""template<>
    struct adl_serializer<unique_id_t> """),format.raw/*81.40*/("""{"""),format.raw/*81.41*/("""
        """),format.raw/*82.9*/("""static void to_json(json& j, const unique_id_t& id) """),format.raw/*82.61*/("""{"""),format.raw/*82.62*/("""
            """),format.raw/*83.13*/("""j["__name__"] = "UniqueId";
            j["lamport"] = std::get<0>(id);
            j["server"] = std::get<1>(id);
            j["counter"] = std::get<2>(id);
        """),format.raw/*87.9*/("""}"""),format.raw/*87.10*/("""
        """),format.raw/*88.9*/("""static void from_json(const json& j, unique_id_t& id) """),format.raw/*88.63*/("""{"""),format.raw/*88.64*/("""
            """),format.raw/*89.13*/("""id = std::make_tuple(
                j.at("lamport").get<int64_t>(),
                j.at("server").get<int32_t>(),
                j.at("counter").get<int64_t>()
            );
        """),format.raw/*94.9*/("""}"""),format.raw/*94.10*/("""
    """),format.raw/*95.5*/("""}"""),format.raw/*95.6*/(""";
    template<typename... T>
    struct adl_serializer<std::tuple<T...>>"""),format.raw/*97.44*/("""{"""),format.raw/*97.45*/("""
        """),format.raw/*98.9*/("""static void to_json(json& j, const std::tuple<T...>& t) """),format.raw/*98.65*/("""{"""),format.raw/*98.66*/("""
            """),format.raw/*99.13*/("""j["__name__"] = "__tuple__";
            auto& fields = j["fields"];
            fields = json::array();
            tuple_json_helper<sizeof...(T), T...>::run(t, fields);
        """),format.raw/*103.9*/("""}"""),format.raw/*103.10*/("""
        
        """),format.raw/*105.9*/("""static void from_json(const json& j, std::tuple<T...>& t) """),format.raw/*105.67*/("""{"""),format.raw/*105.68*/("""
            """),format.raw/*106.13*/("""auto fields = j["fields"];
            tuple_json_setter<sizeof...(T), T...>::set(t, fields);
        """),format.raw/*108.9*/("""}"""),format.raw/*108.10*/("""
    """),format.raw/*109.5*/("""}"""),format.raw/*109.6*/(""";
    template<typename T, typename U>
    struct adl_serializer<InstancePointer<T, U>> """),format.raw/*111.50*/("""{"""),format.raw/*111.51*/("""
        """),format.raw/*112.9*/("""static void from_json(const json& j, InstancePointer<T, U>& ptr) """),format.raw/*112.74*/("""{"""),format.raw/*112.75*/("""
            """),format.raw/*113.13*/("""ptr.id = j;
        """),format.raw/*114.9*/("""}"""),format.raw/*114.10*/("""
    """),format.raw/*115.5*/("""}"""),format.raw/*115.6*/(""";
    """),_display_(/*116.6*/for(cls <- cu.classes.valuesIterator) yield /*116.35*/ {_display_(Seq(format.raw/*116.37*/("""
        """),format.raw/*117.9*/("""template<>
        struct adl_serializer<T_"""),_display_(/*118.33*/cls/*118.36*/.name),format.raw/*118.41*/("""> """),format.raw/*118.44*/("""{"""),format.raw/*118.45*/("""
            """),format.raw/*119.13*/("""static void to_json(json& j, const T_"""),_display_(/*119.50*/cls/*119.53*/.name),format.raw/*119.58*/("""& t) """),format.raw/*119.63*/("""{"""),format.raw/*119.64*/("""
                """),format.raw/*120.17*/("""j["__name__"] = """"),_display_(/*120.36*/cls/*120.39*/.name),format.raw/*120.44*/("""";
                """),_display_(/*121.18*/for(field <- cls.fields.keysIterator) yield /*121.47*/ {_display_(Seq(format.raw/*121.49*/("""
                    """),format.raw/*122.21*/("""j[""""),_display_(/*122.25*/field),format.raw/*122.30*/(""""] = t."""),_display_(/*122.37*/field),format.raw/*122.42*/(""";
                """)))}),format.raw/*123.18*/("""
            """),format.raw/*124.13*/("""}"""),format.raw/*124.14*/("""
        """),format.raw/*125.9*/("""}"""),format.raw/*125.10*/(""";
    """)))}),format.raw/*126.6*/("""
    """),_display_(/*127.6*/for(meth <- Helpers.allMethods(cu)) yield /*127.41*/ {_display_(Seq(format.raw/*127.43*/("""
        """),format.raw/*128.9*/("""template<>
        struct adl_serializer<Response_"""),_display_(/*129.41*/Helpers/*129.49*/.cMethodName(meth)),format.raw/*129.67*/("""> """),format.raw/*129.70*/("""{"""),format.raw/*129.71*/("""
            """),format.raw/*130.13*/("""static void to_json(json& j, const Response_"""),_display_(/*130.57*/Helpers/*130.65*/.cMethodName(meth)),format.raw/*130.83*/("""& t) """),format.raw/*130.88*/("""{"""),format.raw/*130.89*/("""
                """),format.raw/*131.17*/("""if(t.error_message.size() > 0) """),format.raw/*131.49*/("""{"""),format.raw/*131.50*/("""
                    """),format.raw/*132.21*/("""j["__error_message__"] = t.error_message;
                """),format.raw/*133.17*/("""}"""),format.raw/*133.18*/(""" """),format.raw/*133.19*/("""else """),format.raw/*133.24*/("""{"""),format.raw/*133.25*/("""
                    """),format.raw/*134.21*/("""j = t.value;
                """),format.raw/*135.17*/("""}"""),format.raw/*135.18*/("""
            """),format.raw/*136.13*/("""}"""),format.raw/*136.14*/("""
        """),format.raw/*137.9*/("""}"""),format.raw/*137.10*/(""";
    """)))}),format.raw/*138.6*/("""
"""),format.raw/*139.1*/("""}"""),format.raw/*139.2*/("""

"""),format.raw/*141.1*/("""namespace """),format.raw/*141.11*/("""{"""),format.raw/*141.12*/("""
    """),format.raw/*142.5*/("""mailbox mbox;
    alignas(FramedResponse) char buffer[MAX_PACKET_SIZE] = """),format.raw/*143.60*/("""{"""),format.raw/*143.61*/("""0"""),format.raw/*143.62*/("""}"""),format.raw/*143.63*/(""";
    int current_server;
    char server[MAX_GROUP_NAME] = """),format.raw/*145.34*/("""{"""),format.raw/*145.35*/("""0"""),format.raw/*145.36*/("""}"""),format.raw/*145.37*/(""";
    char name[MAX_GROUP_NAME] = """),format.raw/*146.33*/("""{"""),format.raw/*146.34*/("""0"""),format.raw/*146.35*/("""}"""),format.raw/*146.36*/(""";
    char private_group[MAX_GROUP_NAME];
    int service_type = 0;
    char sender[MAX_GROUP_NAME];
// TODO: will this break if there are more than 5 clients, depending on how we
// make clients detect whether servers are up?
#define MAX_TARGET_GROUPS 100
    int num_target_groups = 0;
    char target_groups[MAX_TARGET_GROUPS][MAX_GROUP_NAME];
    short packet_kind = 0;
    int endian_mismatch;
    
    void readPacketOfKind(short pk)"""),format.raw/*159.35*/("""{"""),format.raw/*159.36*/("""
        """),format.raw/*160.9*/("""while (1) """),format.raw/*160.19*/("""{"""),format.raw/*160.20*/("""
            """),format.raw/*161.13*/("""int ret = SP_receive(mbox, &service_type, sender, MAX_TARGET_GROUPS, &num_target_groups,
                target_groups, &packet_kind, &endian_mismatch, MAX_PACKET_SIZE, buffer);
            if (ret < 0) """),format.raw/*163.25*/("""{"""),format.raw/*163.26*/("""
                """),format.raw/*164.17*/("""// TODO: handle the GROUPS_TOO_SHORT and BUFFER_TOO_SHORT errors
                // specially
                FATAL_SPERROR("SP_receive()", ret);
            """),format.raw/*167.13*/("""}"""),format.raw/*167.14*/("""
            """),format.raw/*168.13*/("""if (Is_regular_mess(service_type)) """),format.raw/*168.48*/("""{"""),format.raw/*168.49*/("""
                """),format.raw/*169.17*/("""break;
            """),format.raw/*170.13*/("""}"""),format.raw/*170.14*/("""
        """),format.raw/*171.9*/("""}"""),format.raw/*171.10*/("""
        """),format.raw/*172.9*/("""assert(packet_kind == pk);
    """),format.raw/*173.5*/("""}"""),format.raw/*173.6*/("""
    
    """),format.raw/*175.5*/("""bool membership_message_indicates_disconnect() """),format.raw/*175.53*/("""{"""),format.raw/*175.54*/("""
        """),format.raw/*176.9*/("""for (int i = 0; i < num_target_groups; i++) """),format.raw/*176.53*/("""{"""),format.raw/*176.54*/("""
            """),format.raw/*177.13*/("""int32_t sn = 0;
            int ret = sscanf(target_groups[i], "#" SERVER_GROUP_NAME_FORMAT, &sn);
            if (ret == 1 && sn == current_server) """),format.raw/*179.51*/("""{"""),format.raw/*179.52*/("""
                """),format.raw/*180.17*/("""return false;
            """),format.raw/*181.13*/("""}"""),format.raw/*181.14*/("""
        """),format.raw/*182.9*/("""}"""),format.raw/*182.10*/("""
        """),format.raw/*183.9*/("""return true;
    """),format.raw/*184.5*/("""}"""),format.raw/*184.6*/("""
    
    """),format.raw/*186.5*/("""json run(std::string cmd, json& params) """),format.raw/*186.45*/("""{"""),format.raw/*186.46*/("""
        """),format.raw/*187.9*/("""if (cmd == "__current_partition__") """),format.raw/*187.45*/("""{"""),format.raw/*187.46*/("""
            """),format.raw/*188.13*/("""int ret = SP_multicast(mbox, AGREED_MESS, server, PACKET_REQUEST_PARTITION, 0, NULL);
            if (ret < 0)
                FATAL_SPERROR("SP_multicast()", ret);
            while (1) """),format.raw/*191.23*/("""{"""),format.raw/*191.24*/("""
                """),format.raw/*192.17*/("""ret = SP_receive(mbox, &service_type, sender, MAX_TARGET_GROUPS, &num_target_groups,
                    target_groups, &packet_kind, &endian_mismatch, MAX_PACKET_SIZE, buffer);
                if (ret < 0) """),format.raw/*194.29*/("""{"""),format.raw/*194.30*/("""
                    """),format.raw/*195.21*/("""// TODO: handle the GROUPS_TOO_SHORT and BUFFER_TOO_SHORT errors
                    // specially
                    FATAL_SPERROR("SP_receive()", ret);
                """),format.raw/*198.17*/("""}"""),format.raw/*198.18*/("""
                """),format.raw/*199.17*/("""if (Is_regular_mess(service_type)) """),format.raw/*199.52*/("""{"""),format.raw/*199.53*/("""
                    """),format.raw/*200.21*/("""break;
                """),format.raw/*201.17*/("""}"""),format.raw/*201.18*/("""
            """),format.raw/*202.13*/("""}"""),format.raw/*202.14*/("""

            """),format.raw/*204.13*/("""assert(packet_kind == PACKET_CURRENT_PARTITION_RESPONSE);
            current_partition_response_t *resp = (current_partition_response_t *)buffer;
            for (int i = 0; i < NUM_SERVERS; i++) """),format.raw/*206.51*/("""{"""),format.raw/*206.52*/("""
                """),format.raw/*207.17*/("""INFO("%d: %d\n", i, (int)resp->is_in_partition[i]);
            """),format.raw/*208.13*/("""}"""),format.raw/*208.14*/("""
            """),format.raw/*209.13*/("""return json::object();
        """),format.raw/*210.9*/("""}"""),format.raw/*210.10*/(""" """),format.raw/*210.11*/("""else if(cmd == "__wait_for_disconnect__") """),format.raw/*210.52*/("""{"""),format.raw/*210.53*/("""
            """),format.raw/*211.13*/("""int ret = SP_join(mbox, server);
            if(ret != 0)
                FATAL_SPERROR("SP_join()", ret);
            while(true) """),format.raw/*214.25*/("""{"""),format.raw/*214.26*/("""
                """),format.raw/*215.17*/("""ret = SP_receive(mbox, &service_type, sender, MAX_TARGET_GROUPS, &num_target_groups,
                    target_groups, &packet_kind, &endian_mismatch, MAX_PACKET_SIZE, buffer);
                if (ret < 0) """),format.raw/*217.29*/("""{"""),format.raw/*217.30*/("""
                    """),format.raw/*218.21*/("""// TODO: handle the GROUPS_TOO_SHORT and BUFFER_TOO_SHORT errors
                    // specially
                    FATAL_SPERROR("SP_receive()", ret);
                """),format.raw/*221.17*/("""}"""),format.raw/*221.18*/("""
                """),format.raw/*222.17*/("""if (Is_membership_mess(service_type) && Is_reg_memb_mess(service_type)) """),format.raw/*222.90*/("""{"""),format.raw/*222.91*/("""
                    """),format.raw/*223.21*/("""if (membership_message_indicates_disconnect()) """),format.raw/*223.67*/("""{"""),format.raw/*223.68*/("""
                        """),format.raw/*224.25*/("""json j;
                        j["__error_message__"] = "ServerDisconnect";
                        return j;
                    """),format.raw/*227.21*/("""}"""),format.raw/*227.22*/("""
                """),format.raw/*228.17*/("""}"""),format.raw/*228.18*/("""
            """),format.raw/*229.13*/("""}"""),format.raw/*229.14*/("""
        """),format.raw/*230.9*/("""}"""),format.raw/*230.10*/("""
        
        """),_display_(/*232.10*/for(meth <- Helpers.allMethods(cu)) yield /*232.45*/ {_display_(Seq(format.raw/*232.47*/("""
            """),format.raw/*233.13*/("""else if(cmd == """"),_display_(/*233.31*/Helpers/*233.39*/.cMethodName(meth)),format.raw/*233.57*/("""") """),format.raw/*233.60*/("""{"""),format.raw/*233.61*/("""
                """),format.raw/*234.17*/("""std::stringstream ss;
                """),format.raw/*235.17*/("""{"""),format.raw/*235.18*/("""
                    """),format.raw/*236.21*/("""boost::archive::text_oarchive oa(ss);
                    Request_"""),_display_(/*237.29*/Helpers/*237.37*/.cMethodName(meth)),format.raw/*237.55*/(""" """),format.raw/*237.56*/("""request;
                    """),_display_(/*238.22*/for(param <- meth.parameters) yield /*238.51*/ {_display_(Seq(format.raw/*238.53*/("""
                        """),format.raw/*239.25*/("""request."""),_display_(/*239.34*/param/*239.39*/.name),format.raw/*239.44*/(""" """),format.raw/*239.45*/("""= params.at(""""),_display_(/*239.59*/param/*239.64*/.name),format.raw/*239.69*/("""").get<"""),_display_(/*239.77*/Helpers/*239.85*/.c_type(param.`type`)),format.raw/*239.106*/(""">();
                    """)))}),format.raw/*240.22*/("""
                    """),_display_(/*241.22*/meth match/*241.32*/{
                      // Only a non-static ClassMethod carries a receiver. Its request's this_ is
                      // filled from params["this"], converted to the C++ type of the owning class;
                      // a missing "this" makes at() throw.
                      case method: ClassMethod if !method.isStatic => "request.this_ = params.at(\"this\").get<" + Helpers.c_type(method.forClass) + ">();"
                      // Static methods and other method kinds emit an empty string, so nothing is
                      // added between the parameter assignments and the archive write.
                      case _ => ""
                    }),format.raw/*243.33*/("""
                    """),format.raw/*244.21*/("""oa << request;
                """),format.raw/*245.17*/("""}"""),format.raw/*245.18*/("""
                """),format.raw/*246.17*/("""auto out = ss.str();
                int ret = SP_multicast(mbox, AGREED_MESS, server, PACKET_REQUEST_"""),_display_(/*247.83*/Helpers/*247.91*/.cMethodName(meth)),format.raw/*247.109*/(""", out.size(), out.data());
                if (ret < 0)
                    FATAL_SPERROR("SP_multicast()", ret);
                readPacketOfKind(PACKET_RESPONSE_"""),_display_(/*250.50*/Helpers/*250.58*/.cMethodName(meth)),format.raw/*250.76*/(""");
                FramedResponse* fr = reinterpret_cast<FramedResponse*>(buffer);
                std::string str(fr->data, fr->this_length);
                while(!fr->is_last_frame) """),format.raw/*253.43*/("""{"""),format.raw/*253.44*/("""
                    """),format.raw/*254.21*/("""//INFO("%s", "looking for new packet");
                    readPacketOfKind(PACKET_RESPONSE_"""),_display_(/*255.54*/Helpers/*255.62*/.cMethodName(meth)),format.raw/*255.80*/(""");
                    //INFO("%s", "got next packet");
                    str.append(fr->data, fr->this_length);
                """),format.raw/*258.17*/("""}"""),format.raw/*258.18*/("""
                """),format.raw/*259.17*/("""std::stringstream ss_resp(str);
                Response_"""),_display_(/*260.33*/Helpers/*260.41*/.cMethodName(meth)),format.raw/*260.59*/(""" """),format.raw/*260.60*/("""resp;
                """),format.raw/*261.17*/("""{"""),format.raw/*261.18*/("""
                    """),format.raw/*262.21*/("""boost::archive::text_iarchive ia(ss_resp);
                    // read class state from archive
                    ia >> resp;
                """),format.raw/*265.17*/("""}"""),format.raw/*265.18*/("""
                """),format.raw/*266.17*/("""json result;
                result = resp;
                return result;
            """),format.raw/*269.13*/("""}"""),format.raw/*269.14*/("""
        """)))}),format.raw/*270.11*/("""
         """),format.raw/*271.10*/("""else """),format.raw/*271.15*/("""{"""),format.raw/*271.16*/("""
            """),format.raw/*272.13*/("""FATAL("Unknown command '%s'", cmd.c_str());
        """),format.raw/*273.9*/("""}"""),format.raw/*273.10*/("""
    """),format.raw/*274.5*/("""}"""),format.raw/*274.6*/("""
"""),format.raw/*275.1*/("""}"""),format.raw/*275.2*/("""

"""),format.raw/*277.1*/("""int main(int argc, const char **argv) """),format.raw/*277.39*/("""{"""),format.raw/*277.40*/("""
    """),format.raw/*278.5*/("""if(argc != 2) """),format.raw/*278.18*/("""{"""),format.raw/*278.19*/("""
        """),format.raw/*279.9*/("""exit(0);
    """),format.raw/*280.5*/("""}"""),format.raw/*280.6*/("""
    """),format.raw/*281.5*/("""sp_time spread_timeout;
    spread_timeout.sec = 5;
    spread_timeout.usec = 0;
    srand(monotonic_nanoseconds());
    sprintf(name, "%d", rand());
    current_server = atoi(argv[1]) - 1;
    sprintf(server, "server-%d", current_server);

    int ret = SP_connect_timeout(SPREAD_NAME, name, 0, 1, &mbox, private_group, spread_timeout);
    if (ret != ACCEPT_SESSION)
        FATAL_SPERROR("SP_connect_timeout()", ret);
    
    json input;
    std::cin >> input;
    
    auto cmd = input.at("name").get<std::string>();
    auto params = input.at("params");

    auto result = run(cmd, params);
    std::string result_string = result.dump();
    printf("%s\n", result_string.c_str());
    return 0;
"""),format.raw/*302.1*/("""}"""),format.raw/*302.2*/("""
"""))
      }
    }
  }

  // Same as apply, with cu passed explicitly instead of found implicitly.
  def render(cu:CompilationUnit): CppFormat.Appendable = apply(cu)

  // Function form of apply, for callers that take a CompilationUnit => Appendable.
  def f:(CompilationUnit => CppFormat.Appendable) = (cu) => apply(cu)

  // Returns this object with its singleton type, so callers keep the exact template type.
  def ref: this.type = this

}
