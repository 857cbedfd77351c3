/*
 * Renders a C++ header for one compilation unit: the packet-type and update-type enums, a struct
 * per class plus the Objects store that maps ids to instances, request and response structs for
 * exposed methods, and one replicated Update subclass per method. The packets object is a template
 * whose apply walks the unit's classes and methods and splices names and C++ types from Helpers
 * into fixed C++ text, in order. Several enums are numbered by the iteration order of
 * Helpers.allCMethodNames, so every program that exchanges these packets has to be rendered from
 * the same compilation unit. render and f are alternative entry points that both call apply.
 */
package genie.generation

import genie.ast._
import play.twirl.api._
import play.twirl.api.TwirlFeatureImports._

package h {
  /**
   * A singleton template with one CompilationUnit argument and CppFormat output; the Template1
   * type parameters fix the argument and result types that apply, render and f share.
   */
  object packets extends BaseScalaTemplate[CppFormat.Appendable,Format[CppFormat.Appendable]](CppFormat) with play.twirl.api.Template1[CompilationUnit,CppFormat.Appendable] {

    /**
     * The emitted Update::sortKey orders updates by lamport timestamp first, then by UpdateId's
     * (server, counter) tuple. For example, (5, {1, 9}) sorts before (5, {2, 0}), and (4, {9, 9})
     * sorts before both. The vector overload of convertToOutput names x.front() only inside
     * decltype, which is unevaluated, so an empty vector yields an empty output vector without
     * touching an element.
     */
    def apply(implicit cu: CompilationUnit):CppFormat.Appendable = {
      // The result is one Appendable made by concatenating these fragments in sequence order, so
      // moving a fragment moves its C++ text, and C++ requires each name to be declared before
      // use. The emitted InstancePointer checks count before m[id], so a missing id throws
      // ErrorMessage("NotFound") instead of inserting a default entry. The emitted
      // makeUpdatePacket sets the packet type, and overwrites gid only when currentGid is
      // non-null. It then writes the whole update into a text archive that is destroyed in its own
      // block before ss.str() is read, so the archive has finished writing when the string is
      // taken.
      _display_(
        Seq[Any](format.raw("""

"""),format.raw("""#pragma once

#include <assert.h>
#include <exception>
#include <inttypes.h>
#include <map>
#include <memory>
#include <sstream>
#include <stdbool.h>
#include <string>
#include <tuple>
#include <vector>
#include <utility>

#include <boost/serialization/serialization.hpp>
#include <boost/serialization/level.hpp>
#include <boost/serialization/variant.hpp>
#include <boost/archive/text_oarchive.hpp>
#include <boost/archive/text_iarchive.hpp>
#include <boost/serialization/variant.hpp>
#include <boost/serialization/string.hpp>
#include <boost/serialization/vector.hpp>
#include <boost/serialization/map.hpp>
#include <boost/serialization/optional.hpp>

#include <sp.h>

#include "config.h"
#include "serialize_tuple.hpp"

#define SERVERS_GROUP_NAME "servers"
#define SERVER_GROUP_NAME_FORMAT "server-%" PRId32
#define SERVER_CLIENTS_GROUP_NAME_FORMAT "server-clients-%" PRId32

struct reconciliationFinishedPacket """),format.raw("""{"""),format.raw("""
    """),format.raw("""group_id gid;
    int32_t from_server;
"""),format.raw("""}"""),format.raw(""";

// Packet types
enum """),format.raw("""{"""),format.raw("""
    """),format.raw("""PACKET_UNKNOWN,

    // Server-to-Server
    """),_display_(Helpers.allCMethodNames(cu).map(x => {
// Each name yields one PACKET_UPDATE_ enumerator. C enums count upward from PACKET_UNKNOWN = 0, so
// for the names [A_f, g] this gives PACKET_UPDATE_A_f = 1 and PACKET_UPDATE_g = 2, then
// PACKET_MATRIX = 3 and PACKET_RECONSILIATION_FINISHED = 4. Adding, removing or reordering methods
// shifts every later value.
_display_(Seq[Any](format.raw("""
        """),format.raw("""PACKET_UPDATE_"""),_display_(x),format.raw(""",
    """)))})),format.raw("""
    """),format.raw("""PACKET_MATRIX, // matrix_with_group_id_t
    PACKET_RECONSILIATION_FINISHED, // reconciliationFinishedPacket

    // Client-to-Server
    """),_display_(Helpers.allCMethodNames(cu).map(x => {
// Each name yields a request and response pair, so with n names this block spans 2n values.
// Continuing the two-name example, these are REQUEST_A_f = 5, RESPONSE_A_f = 6, REQUEST_g = 7,
// RESPONSE_g = 8, followed by PACKET_REQUEST_PARTITION = 9, PACKET_RESPONSE = 10 and
// PACKET_CURRENT_PARTITION_RESPONSE = 11.
_display_(Seq[Any](format.raw("""
        """),format.raw("""PACKET_REQUEST_"""),_display_(x),format.raw(""",
        PACKET_RESPONSE_"""),_display_(x),format.raw(""",
    """)))})),format.raw("""
    """),format.raw("""PACKET_REQUEST_PARTITION, // void

    // Server-to-Client
    PACKET_RESPONSE,
    PACKET_CURRENT_PARTITION_RESPONSE // current_partition_response_t
"""),format.raw("""}"""),format.raw(""";

// Server-to-Server packets


/*
    int64_t lamport;
    int32_t server;
    int64_t per_update_counter;
*/
using unique_id_t = std::tuple<int64_t, int32_t, int64_t>;

typedef struct UpdateId update_id_t;
struct UpdateId """),format.raw("""{"""),format.raw("""
    """),format.raw("""int32_t server;
    int64_t counter;
    
    bool operator==(const UpdateId& other) const """),format.raw("""{"""),format.raw("""
        """),format.raw("""return server == other.server && counter == other.counter;
    """),format.raw("""}"""),format.raw("""
    """),format.raw("""bool operator<(const UpdateId& other) const """),format.raw("""{"""),format.raw("""
        """),format.raw("""auto a = std::make_tuple(server, counter);
        auto b = std::make_tuple(other.server, other.counter);
        return a < b;
    """),format.raw("""}"""),format.raw("""
    """),format.raw("""bool operator!=(const UpdateId& other) const """),format.raw("""{"""),format.raw("""
        """),format.raw("""return server != other.server || counter != other.counter;
    """),format.raw("""}"""),format.raw("""
"""),format.raw("""}"""),format.raw(""";
"""),_display_(Helpers.serialize("update_id_t")("server", "counter")),format.raw("""

"""),format.raw("""struct ErrorMessage : std::exception """),format.raw("""{"""),format.raw("""
    """),format.raw("""ErrorMessage(const char* msg_) : std::exception(), msg(msg_) """),format.raw("""{"""),format.raw("""}"""),format.raw("""
    """),format.raw("""const char* msg;
    
    virtual const char* what() """),format.raw("""{"""),format.raw("""
        """),format.raw("""return msg;
    """),format.raw("""}"""),format.raw("""
"""),format.raw("""}"""),format.raw(""";

template<typename Instance, typename Id>
struct InstancePointer """),format.raw("""{"""),format.raw("""
    """),format.raw("""InstancePointer() : id() """),format.raw("""{"""),format.raw("""}"""),format.raw("""
    """),format.raw("""explicit InstancePointer(Id id_) : id(id_) """),format.raw("""{"""),format.raw("""}"""),format.raw("""
    """),format.raw("""Id id;
    
    Instance& operator()(std::map<Id, Instance>& m) """),format.raw("""{"""),format.raw("""
        """),format.raw("""if(!m.count(id))
            throw ErrorMessage("NotFound");
        return m[id];
    """),format.raw("""}"""),format.raw("""
    
    """),format.raw("""template<class Archive>
    void serialize(Archive &ar, const unsigned int version)"""),format.raw("""{"""),format.raw("""
        """),format.raw("""ar & id;
    """),format.raw("""}"""),format.raw("""
"""),format.raw("""}"""),format.raw(""";
/*namespace boost"""),format.raw("""{"""),format.raw("""namespace serialization """),format.raw("""{"""),format.raw("""
    """),format.raw("""template<class Archive, typename Instance, typename Id>
    void serialize(Archive& ar, InstancePointer<Instance, Id>& x) """),format.raw("""{"""),format.raw("""
        """),format.raw("""ar & x.id;
    """),format.raw("""}"""),format.raw("""
"""),format.raw("""}"""),format.raw("""}"""),format.raw("""*/

struct Objects;

"""),_display_(for(cls <- cu.classes.valuesIterator) yield {_display_(Seq[Any](format.raw("""
    """),format.raw("""struct T_"""),_display_(cls.name),format.raw(""" """),format.raw("""{"""),format.raw("""
        """),format.raw("""T_"""),_display_(cls.name),format.raw(""" """),format.raw("""() """),format.raw("""{"""),format.raw("""
            """),_display_(for(field <- cls.fields.valuesIterator) yield {_display_(Seq[Any](format.raw("""
                """),_display_(field.name),format.raw(""" """),format.raw("""= decltype("""),_display_(field.name),format.raw(""")();
            """)))}),format.raw("""
            """),_display_(if(cls.hasPrimaryKey) {_display_(Seq[Any](format.raw("""
                """),format.raw("""// This is used by the map trickery with primary keys
                """),_display_(for(field <- cls.fields.valuesIterator if field.default.isDefined) yield {_display_(Seq[Any](format.raw("""
                    """),_display_(field.name),format.raw(""" """),format.raw("""= """),_display_(Helpers.defaultValueExpr(field.default.get)),format.raw(""";
                """)))}),format.raw("""
            """)))}),format.raw("""
        """),format.raw("""}"""),format.raw("""
        
        """),_display_(for(field <- cls.fields.valuesIterator) yield {_display_(Seq[Any](format.raw("""
            """),_display_(Helpers.c_type(field.`type`.pointsTo)),format.raw(""" """),_display_(field.name),format.raw(""";
        """)))}),format.raw("""
        
        """),format.raw("""InstancePointer<T_"""),_display_(cls.name),format.raw(""", """),_display_(Helpers.c_type(cls.idField.`type`.pointsTo)),format.raw("""> instancePointer() """),format.raw("""{"""),format.raw("""
            """),format.raw("""return InstancePointer<T_"""),_display_(cls.name),format.raw(""", """),_display_(Helpers.c_type(cls.idField.`type`.pointsTo)),format.raw(""">(id);
        """),format.raw("""}"""),format.raw("""
        
        """),format.raw("""static inline std::map<"""),_display_(Helpers.c_type(cls.idField.`type`.pointsTo)),format.raw(""", T_"""),_display_(cls.name),format.raw(""">& extractFromUniverse(Objects&);
    """),format.raw("""}"""),format.raw(""";
    """),_display_(Helpers.serialize(s"T_${cls.name}")(cls.fields.keysIterator.toSeq:_*)),format.raw("""
""")))}),format.raw("""

"""),format.raw("""struct Objects """),format.raw("""{"""),format.raw("""
    """),_display_(for(cls <- cu.classes.valuesIterator) yield {_display_(Seq[Any](format.raw("""
        """),format.raw("""std::map<"""),_display_(Helpers.c_type(cls.idField.`type`.pointsTo)),format.raw(""", T_"""),_display_(cls.name),format.raw("""> objs_"""),_display_(cls.name),format.raw(""";
        std::vector<"""),_display_(Helpers.c_type(cls.asType)),format.raw("""> all_"""),_display_(cls.name),format.raw("""() """),format.raw("""{"""),format.raw("""
            """),format.raw("""std::vector<"""),_display_(Helpers.c_type(cls.asType)),format.raw("""> out;
            for(auto& pair : objs_"""),_display_(cls.name),format.raw(""") """),format.raw("""{"""),format.raw("""
                """),format.raw("""out.push_back(std::get<1>(pair).instancePointer());
            """),format.raw("""}"""),format.raw("""
            """),format.raw("""return out;
        """),format.raw("""}"""),format.raw("""
    """)))}),format.raw("""
"""),format.raw("""}"""),format.raw(""";
"""),_display_(Helpers.serialize("Objects")(cu.classes.keysIterator.map(x => s"objs_${x}").toSeq:_*)),format.raw("""
    
"""),_display_(for(cls <- cu.classes.valuesIterator) yield {_display_(Seq[Any](format.raw("""
    """),format.raw("""inline std::map<"""),_display_(Helpers.c_type(cls.idField.`type`.pointsTo)),format.raw(""", T_"""),_display_(cls.name),format.raw(""">& T_"""),_display_(cls.name),format.raw("""::extractFromUniverse(Objects& objs) """),format.raw("""{"""),format.raw("""
        """),format.raw("""return objs.objs_"""),_display_(cls.name),format.raw(""";
    """),format.raw("""}"""),format.raw("""
""")))}),format.raw("""

"""),format.raw("""typedef uint32_t update_type_t;
enum """),format.raw("""{"""),format.raw("""
    """),format.raw("""UPDATE_TYPE_UNKOWN = 0,
    """),_display_(Helpers.allCMethodNames(cu).map(x => {
// UPDATE_TYPE_UNKOWN is pinned at 0, so the per-method values start at 1 in allCMethodNames order,
// and __LAST_UPDATE_TYPE equals the number of names plus one (3 for two names).
_display_(Seq[Any](format.raw("""
        """),format.raw("""UPDATE_TYPE_"""),_display_(x),format.raw(""",
    """)))})),format.raw("""
    """),format.raw("""__LAST_UPDATE_TYPE
"""),format.raw("""}"""),format.raw(""";

"""),_display_(Helpers.serialize("group_id")("id")),format.raw("""

"""),_display_(Helpers.allCMethodNames(cu).map(x => {
// These forward declarations let the AnyUpdate variant name every Update_ type before they are
// defined. Each to_variant is defined out of line after all Update_ structs are complete, because
// AnyUpdate(*this) needs complete types. from_variant goes the other way: the visitor casts
// whichever alternative the variant holds back to the Update base.
_display_(Seq[Any](format.raw("""
    """),format.raw("""struct Update_"""),_display_(x),format.raw(""";
""")))})),format.raw("""

"""),format.raw("""using AnyUpdate = boost::variant<
    """),_display_(Helpers.allCMethodNames(cu).map(x => s"Update_${x}").mkString(",\n")),format.raw("""
"""),format.raw(""">;

"""),_display_(for(cls <- cu.classes.valuesIterator) yield {_display_(Seq[Any](format.raw("""
    """),_display_(for(meth <- cls.methods.valuesIterator if meth.isExposed) yield {_display_(Seq[Any](format.raw("""
    
        """),format.raw("""struct Request_"""),_display_(cls.name),format.raw("""_"""),_display_(meth.name),format.raw(""" """),format.raw("""{"""),format.raw("""
            """),format.raw("""// TODO: make this some pointer type so that we can allow cycles? Or just make this the ID?
            """),_display_(if(!meth.isStatic) {_display_(Seq[Any](format.raw("""
                """),_display_(Helpers.c_type(cls.asType)),format.raw(""" """),format.raw("""this_;
            """)))}),format.raw("""
            """),_display_(for(param <- meth.parameters) yield {_display_(Seq[Any](format.raw("""
                """),_display_(Helpers.c_type(param.spelledType.pointsTo)),format.raw(""" """),_display_(param.name),format.raw(""";
            """)))}),format.raw("""
        """),format.raw("""}"""),format.raw(""";
        """),_display_(Helpers.serialize(
            s"Request_${cls.name}_${meth.name}")(
            (meth.parameters.map(_.name) ++ (if(meth.isStatic) Seq.empty else Seq("this_"))):_*
        )),format.raw("""
        """),format.raw("""struct Response_"""),_display_(cls.name),format.raw("""_"""),_display_(meth.name),format.raw(""" """),format.raw("""{"""),format.raw("""
            """),format.raw("""Response_"""),_display_(cls.name),format.raw("""_"""),_display_(meth.name),format.raw("""(ErrorMessage em) : error_message(em.msg), value() """),format.raw("""{"""),format.raw("""}"""),format.raw("""
            """),format.raw("""Response_"""),_display_(cls.name),format.raw("""_"""),_display_(meth.name),format.raw("""() : error_message(), value() """),format.raw("""{"""),format.raw("""}"""),format.raw("""
            
            """),format.raw("""std::string error_message;
            """),_display_(Helpers.c_response_type(meth.spelledReturnType.pointsTo)),format.raw(""" """),format.raw("""value;
        """),format.raw("""}"""),format.raw(""";
        """),_display_(Helpers.serialize(
            s"Response_${cls.name}_${meth.name}")(
            "error_message",
            "value"
        )),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""

"""),_display_(for(meth <- cu.methods.valuesIterator if meth.isExposed) yield {_display_(Seq[Any](format.raw("""
    
    """),format.raw("""struct Request_"""),_display_(meth.name),format.raw(""" """),format.raw("""{"""),format.raw("""
        """),_display_(for(param <- meth.parameters) yield {_display_(Seq[Any](format.raw("""
            """),_display_(Helpers.c_type(param.spelledType.pointsTo)),format.raw(""" """),_display_(param.name),format.raw(""";
        """)))}),format.raw("""
    """),format.raw("""}"""),format.raw(""";
    """),_display_(Helpers.serialize(s"Request_${meth.name}")(meth.parameters.map(_.name):_*)),format.raw("""
    """),format.raw("""struct Response_"""),_display_(meth.name),format.raw(""" """),format.raw("""{"""),format.raw("""
        """),format.raw("""Response_"""),_display_(meth.name),format.raw("""(ErrorMessage em) : error_message(em.msg), value() """),format.raw("""{"""),format.raw("""}"""),format.raw("""
        """),format.raw("""Response_"""),_display_(meth.name),format.raw("""() : error_message(), value() """),format.raw("""{"""),format.raw("""}"""),format.raw("""
        
        """),format.raw("""std::string error_message;
        """),_display_(Helpers.c_response_type(meth.spelledReturnType.pointsTo)),format.raw(""" """),format.raw("""value;
    """),format.raw("""}"""),format.raw(""";
    """),_display_(Helpers.serialize(s"Response_${meth.name}")("error_message", "value")),format.raw("""
""")))}),format.raw("""

"""),format.raw("""struct Update """),format.raw("""{"""),format.raw("""
    """),format.raw("""group_id gid;
    update_id_t id;
    int64_t lamport_timestamp;
    virtual ~Update()"""),format.raw("""{"""),format.raw("""}"""),format.raw("""
    
    """),format.raw("""auto sortKey() const """),format.raw("""{"""),format.raw("""
        """),format.raw("""return std::make_tuple(lamport_timestamp, id);
    """),format.raw("""}"""),format.raw("""
    
    """),format.raw("""virtual std::string makeUpdatePacket(group_id* currentGid, int* packet_type) = 0;
    virtual AnyUpdate to_variant() = 0;
    virtual void applyToObjects(Objects& objects) = 0;
    
    static Update& from_variant(AnyUpdate& x);
    
    static auto convertToOutput(int32_t x, Objects& objects) """),format.raw("""{"""),format.raw("""return x;"""),format.raw("""}"""),format.raw("""
    """),format.raw("""static auto convertToOutput(bool x, Objects& objects) """),format.raw("""{"""),format.raw("""return x;"""),format.raw("""}"""),format.raw("""
    """),format.raw("""static auto convertToOutput(std::string x, Objects& objects) """),format.raw("""{"""),format.raw("""return x;"""),format.raw("""}"""),format.raw("""
    """),format.raw("""static auto convertToOutput(unique_id_t x, Objects& objects) """),format.raw("""{"""),format.raw("""return x;"""),format.raw("""}"""),format.raw("""
    """),format.raw("""template<typename... T>
    static auto convertToOutput(std::tuple<T...> x, Objects& objects) """),format.raw("""{"""),format.raw("""return x;"""),format.raw("""}"""),format.raw("""
    """),format.raw("""template<typename T, typename U>
    static auto convertToOutput(InstancePointer<T, U> x, Objects& objects) """),format.raw("""{"""),format.raw("""
        """),format.raw("""return x(T::extractFromUniverse(objects));
    """),format.raw("""}"""),format.raw("""
    """),format.raw("""template<typename T>
    static auto convertToOutput(std::vector<T>& x, Objects& objects) """),format.raw("""{"""),format.raw("""
        """),format.raw("""std::vector<decltype(convertToOutput(x.front(), objects))> out;
        for(auto& y : x) """),format.raw("""{"""),format.raw("""
            """),format.raw("""out.push_back(convertToOutput(y, objects));
        """),format.raw("""}"""),format.raw("""
        """),format.raw("""return out;
    """),format.raw("""}"""),format.raw("""
"""),format.raw("""}"""),format.raw(""";

"""),_display_(Helpers.allMethods(cu).map(meth => {
// This iterates Helpers.allMethods, with no isExposed filter, and emits one Update_ subclass per
// method, named through Helpers.cMethodName. In the emitted run, new_unique_id gives
// (lamport_timestamp, id.server, 1) on its first call and (…, 2) on the next, and the counter
// restarts at zero on every run. An ErrorMessage thrown by the precondition check, the body or an
// InstancePointer lookup is caught and returned through the Response constructor that takes an
// ErrorMessage, so error_message carries the text and value stays default-constructed. On success
// error_message is set to empty.
_display_(Seq[Any](format.raw("""
"""),format.raw("""struct Update_"""),_display_(Helpers.cMethodName(meth)),format.raw(""" """),format.raw(""": public Update """),format.raw("""{"""),format.raw("""
    """),format.raw("""Request_"""),_display_(Helpers.cMethodName(meth)),format.raw(""" """),format.raw("""req;
    
    virtual void applyToObjects(Objects& objects) """),format.raw("""{"""),format.raw("""
        """),format.raw("""run(objects);
    """),format.raw("""}"""),format.raw("""
    
    
    """),format.raw("""Response_"""),_display_(Helpers.cMethodName(meth)),format.raw(""" """),format.raw("""run(Objects& objects) """),format.raw("""{"""),format.raw("""
        """),format.raw("""int64_t per_update_count = 0;
        auto new_unique_id = [&, this]() """),format.raw("""{"""),format.raw("""
            """),format.raw("""per_update_count++;
            return std::make_tuple(lamport_timestamp, id.server, per_update_count);
        """),format.raw("""}"""),format.raw(""";
        (void) new_unique_id;
        """),_display_(defining({(meth.parameters.map(p => (p.name -> Cpp(s"req.${p.name}"))) ++ (meth match {
            // impl maps each source name to the C++ expression that reads it from the stored
            // request, e.g. a parameter x becomes req.x. Both generatePreconditionCheckForMethod
            // and generateCodeForMethod receive the same map. Only a non-static class method binds
            // "this", to req.this_, matching the Request struct, which declares this_ only when
            // the method is not static.
            case m: ClassMethod if (!m.isStatic) => Seq("this" -> Cpp("req.this_"))
            // Static class methods and top-level methods bind parameters only, so any reference to
            // "this" in their bodies has no entry in impl.
            case _ => Seq.empty
        }))}) { impl =>_display_(Seq[Any](format.raw("""
            """),format.raw("""try """),format.raw("""{"""),format.raw("""
                """),_display_(Helpers.generatePreconditionCheckForMethod(meth, impl)),format.raw("""
                """),format.raw("""auto inner = [&, this]() """),format.raw("""{"""),format.raw("""
                    """),_display_(Helpers.generateCodeForMethod(meth, impl)),format.raw("""
                """),format.raw("""}"""),format.raw(""";
                auto raw = inner();
                auto output = Update::convertToOutput(raw, objects);
                Response_"""),_display_(Helpers.cMethodName(meth)),format.raw(""" """),format.raw("""finalAnswer;
                finalAnswer.error_message = "";
                finalAnswer.value = output;
                return finalAnswer;
            """),format.raw("""}"""),format.raw(""" """),format.raw("""catch(ErrorMessage em) """),format.raw("""{"""),format.raw("""
                """),format.raw("""return em;
            """),format.raw("""}"""),format.raw("""
        """)))}),format.raw("""
    """),format.raw("""}"""),format.raw("""
    
    """),format.raw("""virtual std::string makeUpdatePacket(group_id* currentGid, int* packet_type) """),format.raw("""{"""),format.raw("""
        """),format.raw("""*packet_type = PACKET_UPDATE_"""),_display_(Helpers.cMethodName(meth)),format.raw(""";
        if(currentGid != nullptr) """),format.raw("""{"""),format.raw("""
            """),format.raw("""gid = *currentGid; // Sure this mutates us, but it shouldn't matter :)
        """),format.raw("""}"""),format.raw("""
        """),format.raw("""std::stringstream ss;
        """),format.raw("""{"""),format.raw("""
            """),format.raw("""boost::archive::text_oarchive ar(ss);
            ar << *this;
        """),format.raw("""}"""),format.raw("""
        """),format.raw("""return ss.str();
    """),format.raw("""}"""),format.raw("""
    
    """),format.raw("""virtual AnyUpdate to_variant();
"""),format.raw("""}"""),format.raw(""";
"""),_display_(Helpers.serialize(
    s"Update_${Helpers.cMethodName(meth)}")(
    "gid",
    "id",
    "lamport_timestamp",
    "req"
)),format.raw("""
""")))})),format.raw("""

"""),_display_(for(x <- Helpers.allCMethodNames(cu)) yield {_display_(Seq[Any](format.raw("""
    """),format.raw("""inline AnyUpdate Update_"""),_display_(x),format.raw("""::to_variant() """),format.raw("""{"""),format.raw("""
        """),format.raw("""return AnyUpdate(*this);
    """),format.raw("""}"""),format.raw("""
""")))}),format.raw("""

"""),format.raw("""struct from_anyupdate_visitor : public boost::static_visitor<Update&> """),format.raw("""{"""),format.raw("""
    """),format.raw("""template<typename T>
    inline Update& operator()(T& x) const """),format.raw("""{"""),format.raw("""
        """),format.raw("""return static_cast<Update&>(x);
    """),format.raw("""}"""),format.raw("""
"""),format.raw("""}"""),format.raw(""";
inline Update& Update::from_variant(AnyUpdate& x) """),format.raw("""{"""),format.raw("""
    """),format.raw("""return boost::apply_visitor(from_anyupdate_visitor(), x);
"""),format.raw("""}"""),format.raw("""

"""),format.raw("""typedef struct Matrix matrix_t;
struct Matrix """),format.raw("""{"""),format.raw("""
    """),format.raw("""// i has received, from j, everything (strictly) less than matrix[i][j].
    int64_t matrix[NUM_SERVERS][NUM_SERVERS];
"""),format.raw("""}"""),format.raw(""";
"""),_display_(Helpers.serialize("Matrix")("matrix")),format.raw("""

"""),format.raw("""typedef struct MatrixWithGroupId matrix_with_group_id_t;
struct MatrixWithGroupId """),format.raw("""{"""),format.raw("""
    """),format.raw("""group_id gid;
    matrix_t matrix;
"""),format.raw("""}"""),format.raw(""";

typedef struct CurrentPartitionResponse current_partition_response_t;
struct CurrentPartitionResponse """),format.raw("""{"""),format.raw("""
    """),format.raw("""bool is_in_partition[NUM_SERVERS];
"""),format.raw("""}"""),format.raw(""";

#define MAX_PACKET_SIZE 1024 * 50
#define MAX_PACKET_SIZE_ASSERT(packet)                                                             \
    static_assert(sizeof(packet) <= MAX_PACKET_SIZE, #packet " must be less than MAX_PACKET_SIZE")
MAX_PACKET_SIZE_ASSERT(matrix_t);
MAX_PACKET_SIZE_ASSERT(update_id_t);
MAX_PACKET_SIZE_ASSERT(current_partition_response_t);

#define FRAMED_RESPONSE_DATA_SIZE 1024 * 30

struct FramedResponse """),format.raw("""{"""),format.raw("""
    """),format.raw("""bool is_last_frame;
    int16_t this_length;
    char data[FRAMED_RESPONSE_DATA_SIZE];
"""),format.raw("""}"""),format.raw(""";


""")))
    }
    
    // Passes cu explicitly to apply's implicit parameter, giving callers a plain one-argument
    // entry point with the same output as apply.
    def render(cu:CompilationUnit): CppFormat.Appendable = apply(cu)
    
    // Exposes the template as a function value, so it can be passed wherever a
    // CompilationUnit-to-Appendable function is expected; every call still goes through apply.
    def f:((CompilationUnit) => CppFormat.Appendable) = (cu) => apply(cu)
    
    // Returns the singleton itself, typed as this.type, so callers keep the precise object type.
    def ref: this.type = this

  }
}
