package genie.generation

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path, Paths}

import genie.ast._
import play.api.libs.json.Json

import scala.io.Source

/**
  * Wrapper to make it convenient to work with generated files.
  *
  * @param files the generated files and their contents, keyed by a relative path.
  */
class Generated private(val files: Map[Path, String]) {
  /**
    * Instantiate the generated files locally at a root path.
    * @param root the root path.
    */
  def instantiateAt(root: Path): Unit = {
    for ((rawPath, contents) <- files) {
      val realPath = root.resolve(rawPath)
      // Paths such as src/server/state.h need their parent directories first; existing directories
      // are left as they are.
      Files.createDirectories(realPath.getParent)
      // Files already at the path are truncated and overwritten.
      Files.write(realPath, contents.getBytes(UTF_8))
    }
  }
}

object Generated {
  /**
    * "Generate" files from units of compilation.
    * @param compilationUnit the unit of compilation.
    * @return a generated representation of files to be instantiated.
    */
  def apply(compilationUnit: CompilationUnit): Generated = {
    val builder = Map.newBuilder[Path, String]

    // Copies a bundled resource verbatim to the same relative path.
    def addResource(path: String) = {
      val stream = getClass.getClassLoader.getResourceAsStream(s"genie/generation/${path}")
      // A missing resource yields a null stream, so this fails with IllegalArgumentException
      // instead of a later NullPointerException.
      require(stream != null, s"Resource ${path} doesn't not exist!!!")
      val source = Source.fromInputStream(stream, "utf-8")
      val out = try {
        source.mkString
      } finally {
        source.close()
      }
      // If two entries share a path, the one added later replaces the earlier one in the built
      // map.
      builder += (Paths.get(path) -> out)
    }

    addResource("Makefile")
    addResource("client.py")
    addResource("src/serialize_tuple.hpp")
    addResource("src/json.hpp")
    addResource("src/timing.h")
    addResource("src/timing.cpp")
    addResource("src/config.h")
    addResource("src/log.h")
    addResource("src/log.cpp")
    addResource("src/server/state.h")
    addResource("src/server/state.cpp")

    builder += (Paths.get("manifest.json") -> Json.toJson(CompilationUnitManifest(compilationUnit)).toString())
    // An empty file makes instantiateAt create bin, since it only creates directories that hold
    // files.
    builder += (Paths.get("bin/.gitkeep") -> "")
    builder += (Paths.get("src/packets.h") -> h.packets(compilationUnit).toString)
    builder += (Paths.get("src/client.cpp") -> cpp.client(compilationUnit).toString)
    builder += (Paths.get("src/server/server.cpp") -> cpp.server(compilationUnit).toString)
    new Generated(builder.result())
  }
}
