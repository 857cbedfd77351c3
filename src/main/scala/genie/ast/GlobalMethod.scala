/*
 * AST node for a method outside any class, so it has no static token and no owner.
 */
package genie.ast

import org.antlr.v4.runtime.Token
import org.antlr.v4.runtime.misc.Interval

/**
 * The token interval is in a second parameter list, so case-class equality and hashing ignore it.
 */
case class GlobalMethod(override val nameToken : Token,
                        override val parameters : Seq[MethodParameter],
                        override val spelledReturnType: SpelledType,
                        override val attributes : Set[MethodAttribute],
                        override val body : Instructions,
                        override val preconditions : Seq[Expression])
                       (override val tokens : Interval) extends MethodWithBody
