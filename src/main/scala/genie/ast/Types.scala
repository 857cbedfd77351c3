/*
 * Maps the source spellings of built-in types to their Type values.
 */
package genie.ast

object Types {
  val spellings: Map[String, Type] = Map(
    "Int" -> IntType,
    "String" -> StringType,
    "Bool" -> BoolType,
    "Unit" -> TupleType.Unit)
}
