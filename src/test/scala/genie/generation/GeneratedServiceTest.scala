/*
 * Builds and runs the service that Generated produces for the bank example, and checks that two
 * servers both answer and share state. It installs the daemon from stubs/spread under
 * target/spread, generates code into a fresh temporary directory and builds it with make, then
 * starts the daemon and servers 1 and 2. Requests go as JSON on bin/client's standard input;
 * callUntil retries because the servers need time to join and replicate. Every process started is
 * stopped in the finally block, servers before the daemon.
 */
package genie.generation

import java.io.File
import java.lang.ProcessBuilder.Redirect
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Paths}
import java.util.concurrent.TimeUnit

import genie.Driver
import genie.reporting.CompleteSuccessEvent
import org.junit.Assert._
import org.junit.Test

/**
 * Generates the example's service, builds it against the Spread stand-in, and runs the stand-in
 * daemon (on the port that the generated config.h names) with servers 1 and 2.
 */
class GeneratedServiceTest {
  private def run(dir: File, command: String*): Process =
    // Standard error goes straight to the test's own, so build and server failures show in its
    // log; standard output stays piped for readAll.
    new ProcessBuilder(command: _*).directory(dir).redirectError(Redirect.INHERIT).start()

  private def check(dir: File, command: String*): Unit =
    // The assertion message is the command line, so a failing step names itself.
    assertEquals(command.mkString(" "), 0, run(dir, command: _*).waitFor())

  /** The client's answer to a request, or None when it doesn't answer within a few seconds. */
  private def call(dir: File, server: Int, request: String): Option[String] = {
    val client = run(dir, "bin/client", server.toString)
    client.getOutputStream.write(request.getBytes(UTF_8))
    // Closing standard input tells the client that the request is complete.
    client.getOutputStream.close()
    // trim drops surrounding whitespace such as a trailing newline, so answers compare as bare
    // JSON.
    if (client.waitFor(5, TimeUnit.SECONDS)) Some(new String(readAll(client), UTF_8).trim)
    else { client.destroyForcibly(); None }
  }

  private def readAll(p: Process): Array[Byte] = {
    val out = new java.io.ByteArrayOutputStream()
    val in = p.getInputStream
    // read() returns -1 at end of stream, which ends the copy.
    Iterator.continually(in.read()).takeWhile(_ != -1).foreach(out.write)
    out.toByteArray
  }

  /** Asks until the answer satisfies ok, for up to ten seconds, and returns the last answer. */
  private def callUntil(dir: File, server: Int, request: String)(ok: String => Boolean): String = {
    val deadline = System.currentTimeMillis + 10000
    var answer = call(dir, server, request)
    // Both a missing answer and one that fails ok lead to another try; the deadline is only
    // checked between tries, so the last one can still run up to its own five-second wait.
    while (!answer.exists(ok) && System.currentTimeMillis < deadline) {
      Thread.sleep(200)
      answer = call(dir, server, request)
    }
    // A missing last answer becomes "", which the caller's assertion then reports.
    answer.getOrElse("")
  }

  @Test def serversAnswerAndReplicate(): Unit = {
    val spread = new File("target/spread").getAbsoluteFile
    check(new File("."), "make", "-s", "-C", "stubs/spread", "install", s"PREFIX=$spread")

    val source = new String(Files.readAllBytes(Paths.get("examples/bank.genie")), UTF_8)
    val cu = Driver.generateReportingEvent(source, "bank.genie").asInstanceOf[CompleteSuccessEvent].compilationUnit
    val dir = Files.createTempDirectory("genie-service").toFile
    Generated(cu).instantiateAt(dir.toPath)
    check(dir, "make", "-s", s"SPREAD=$spread")

    val processes = Seq(run(dir, s"$spread/bin/spread")) ++ Seq(1, 2).map { n =>
      // The pause before each start gives the daemon, and then server 1, time to come up first.
      Thread.sleep(300)
      run(dir, "bin/server", n.toString)
    }
    try {
      val opened = callUntil(dir, 1, """{"name": "Account_open", "params": {"owner": "alice", "initial": 100}}""")(_.nonEmpty)
      assertTrue(opened, opened.contains(""""balance":100""") && opened.contains(""""owner":"alice""""))
      // Asking server 2 for the account opened through server 1 shows that the update reached it.
      assertEquals("[100]", callUntil(dir, 2, """{"name": "balancesOf", "params": {"owner": "alice"}}""")(_ == "[100]"))
      // A negative initial balance is refused with PreconditionFailed; one call is enough since
      // server 2 is already answering.
      assertEquals("""{"__error_message__":"PreconditionFailed"}""",
                   call(dir, 2, """{"name": "Account_open", "params": {"owner": "bob", "initial": -5}}""").get)
    } finally {
      // reverse stops the servers before the daemon, and waitFor makes sure each has exited before
      // the test ends.
      processes.reverse.foreach { p => p.destroy(); p.waitFor() }
    }
  }
}
