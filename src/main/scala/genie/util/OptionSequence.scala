package genie.util

/** Turns a sequence of options into an option of a sequence: None when any of them is None. */
object OptionSequence {
  def apply[T](options: Seq[Option[T]]): Option[Seq[T]] =
    if (options.forall(_.isDefined)) Some(options.map(_.get)) else None
}
