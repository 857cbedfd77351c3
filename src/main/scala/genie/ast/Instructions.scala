package genie.ast

/**
 * The check uses identity (eq), so an equal but separate LetInstruction throws
 * IllegalArgumentException.
 */
case class Instructions
	(val instructions: Seq[Instruction],
	 val variables: Map[String, LetInstruction]) {

	// every declared variable must be one of the instructions
	require(this.variables.values forall { x => this.instructions exists { _ eq x } })
}
