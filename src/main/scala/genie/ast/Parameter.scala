/*
 * Parameters are modeled as local variables through this subtype of LocalVariable.
 */
package genie.ast

trait Parameter extends LocalVariable
