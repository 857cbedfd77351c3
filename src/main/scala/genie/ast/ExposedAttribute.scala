/*
 * Method attribute with no data of its own beyond its source token interval.
 */
package genie.ast

import org.antlr.v4.runtime.misc.Interval

/**
 * Tokens sit in a second parameter list, so case-class equality ignores source position.
 */
case class ExposedAttribute()(override val tokens: Interval)
extends MethodAttribute
