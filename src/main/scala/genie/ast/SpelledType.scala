/*
 * AST node that pairs a Type with the token interval where it is written.
 */
package genie.ast

import org.antlr.v4.runtime.misc.Interval

case class SpelledType(pointsTo: Type)(override val tokens: Interval)
extends ASTNode
