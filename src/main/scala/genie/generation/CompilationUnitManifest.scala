/*
 * Builds a JSON-ready summary of a compilation unit, covering its exposed global methods and, for
 * each class, its field names plus its exposed instance and static methods. Each method is reduced
 * to its name, parameter names and strict-consistency flag. The companion's apply reads the unit's
 * method and class maps, and the implicit Json.writes instances let Play JSON serialize the
 * result.
 */
package genie.generation

import genie.ast.CompilationUnit
import play.api.libs.json.{Json, OWrites}

/**
 * Keeps only parameter names, so parameter types are not recorded.
 */
case class MethodManifest(
                           name: String,
                           parameters: Seq[String],
                           requiresStrictConsistency: Boolean)

case class GClassManifest(
                           name: String,
                           fields: Seq[String],
                           instanceMethods: Seq[MethodManifest],
                           staticMethods: Seq[MethodManifest])

case class CompilationUnitManifest(name: String,
                                   globalMethods: Seq[MethodManifest],
                                   classes: Seq[GClassManifest])

object CompilationUnitManifest {
  /**
   * Declared before the class and unit writers, which need it in scope, so it is already
   * initialized when they are built.
   */
  implicit val methodManifestWrites: OWrites[MethodManifest] = Json.writes[MethodManifest]
  implicit val gclassManifestWrites: OWrites[GClassManifest] = Json.writes[GClassManifest]
  implicit val compilationUnitManifestWrites: OWrites[CompilationUnitManifest] = Json.writes[CompilationUnitManifest]

  // Only exposed methods are listed; class methods are split into instance and static ones.
  def apply(cu: CompilationUnit): CompilationUnitManifest = {
    new CompilationUnitManifest(
      cu.name,
      cu.methods.valuesIterator
        .filter(_.isExposed)
        .map(meth => new MethodManifest(
          meth.name, meth.parameters.map(_.name),
          meth.requiresStrictConsistency)).toSeq,
      cu.classes.valuesIterator.map(cls => new GClassManifest(
        cls.name,
        cls.fields.keys.toSeq,
        cls.methods.valuesIterator
          .filter(x => x.isExposed && !x.isStatic)
          .map(meth =>
            new MethodManifest(
              meth.name,
              meth.parameters.map(_.name),
              meth.requiresStrictConsistency)).toSeq,
        cls.methods.valuesIterator
          .filter(x => x.isExposed && x.isStatic)
          .map(meth => new MethodManifest(
            meth.name,
            meth.parameters.map(_.name),
            meth.requiresStrictConsistency)).toSeq
      )).toSeq)
  }
}
