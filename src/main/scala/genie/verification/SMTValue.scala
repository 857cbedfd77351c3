/*
 * Represents the values that SMT verification works with as a sealed family of case classes, and
 * turns them into JSON with Play JSON. The implicit writer picks the macro-generated writer for
 * the concrete case and adds a "type" field holding the case class name. Nested values inside
 * tuples and instance fields are written through that same implicit writer.
 */
package genie.verification

import play.api.libs.json._

/**
 * Sealed, so the match in actualSMTValueWrites covers every subtype. A new subtype needs its own
 * writer and a matching case there.
 */
sealed trait SMTValue extends Product {}

case class SMTValueString(value: String) extends SMTValue

case class SMTValueNumber(value: Int) extends SMTValue

case class SMTValueBool(value: Boolean) extends SMTValue

case class SMTValueTuple(value: Seq[SMTValue]) extends SMTValue

case class SMTValueInstance(classOf: String, fields: Map[String, SMTValue]) extends SMTValue

case class SMTValueUniqueId(lamportTimestamp: Int, server: Int) extends SMTValue

case class SMTValueUniverse(lamportTimestamp: Int, instances: Map[String, SMTValueInstance]) extends SMTValue

object SMTValue {
  implicit object SMTValueWrites extends Writes[SMTValue] {
    override def writes(o: SMTValue): JsValue = actualSMTValueWrites(o) }

  /**
   * These are plain vals, not implicits. Called directly, they produce JSON without the "type"
   * tag.
   */
  val valueStringWrites: OWrites[SMTValueString] = Json.writes[SMTValueString]
  val valueNumberWrites: OWrites[SMTValueNumber] = Json.writes[SMTValueNumber]
  val valueBoolWrites: OWrites[SMTValueBool] = Json.writes[SMTValueBool]
  val valueTupleWrites: OWrites[SMTValueTuple] = Json.writes[SMTValueTuple]
  val valueUniqueIdWrites: OWrites[SMTValueUniqueId] = Json.writes[SMTValueUniqueId]
  val valueUniverseWrites: OWrites[SMTValueUniverse] = Json.writes[SMTValueUniverse]
  val valueInstanceWrites: OWrites[SMTValueInstance] = Json.writes[SMTValueInstance]

  // Serializes the concrete value and tags it with its case class name under "type"
  private def actualSMTValueWrites(o: SMTValue) : JsValue = (o match {
    case m: SMTValueString => valueStringWrites.writes(m)
    case m: SMTValueNumber => valueNumberWrites.writes(m)
    case m: SMTValueBool => valueBoolWrites.writes(m)
    case m: SMTValueTuple => valueTupleWrites.writes(m)
    case m: SMTValueUniqueId => valueUniqueIdWrites.writes(m)
    case m: SMTValueUniverse => valueUniverseWrites.writes(m)
    case m: SMTValueInstance => valueInstanceWrites.writes(m)
  }) + ("type" -> JsString(o.productPrefix))
}
