/*
 * Method attribute with no fields, carrying only its source token interval.
 */
package genie.ast

import org.antlr.v4.runtime.misc.Interval

case class StrictConsistency()(override val tokens: Interval)
extends MethodAttribute
