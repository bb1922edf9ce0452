/*
 * Tests the WSPrint program end to end: a background thread runs its main method, and the tests
 * poll until port 9001 accepts connections before talking to it over WebSocket and plain HTTP. The
 * companion object holds the client actor system, the polling helper and one lazily computed
 * exchange of three messages, whose replies and resulting PDFs two tests check. Name order matters
 * because the tray test shuts the server down, and the last test then starts a headless copy in a
 * separate JVM on the freed port.
 */
import java.awt.event.ActionEvent
import java.io.File
import java.net.Socket
import java.nio.file.Files

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.model._
import akka.http.scaladsl.model.headers.{Connection, HttpOrigin, Origin, RawHeader, Upgrade, UpgradeProtocol}
import akka.http.scaladsl.model.ws._
import akka.stream.ActorMaterializer
import akka.stream.scaladsl.{Flow, Keep, Sink, Source}
import akka.util.ByteString
import org.junit.Assert._
import org.junit.runners.MethodSorters
import org.junit.{FixMethodOrder, Test}

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scala.util.Try
import scalafx.print.{PageLayout, PageOrientation, Paper, Printer}

/** Runs the program as exec:java does; JavaFX starts once a JVM, so the tests share it in name order. */
object WSPrintTest {
  /**
   * The client's own actor system, separate from WSPrint.system, which the Exit test waits on.
   */
  implicit val system = ActorSystem("client")
  implicit val fm = ActorMaterializer()

  /**
   * Created unstarted; only forcing started runs it.
   */
  val app = new Thread(new Runnable { def run(): Unit = WSPrint.main(Array()) })

  /**
   * Lazy so that whichever test touches it first starts the program, and only once; every later
   * test just reads the cached result.
   */
  lazy val started: Boolean = {
    app.start()
    eventually(serving)
  }

  def serving: Boolean = Try(new Socket("localhost", 9001).close()).isSuccess

  /**
   * Checks cond up to 300 times with 100 ms sleeps between failures, so it gives up after about 30
   * seconds and returns true at the first success.
   */
  def eventually(cond: => Boolean): Boolean = (1 to 300).exists(_ => cond || { Thread.sleep(100); false })

  def await[T](f: Future[T]): T = Await.result(f, 30.seconds)

  /**
   * listFiles gives null when the folder is absent, which the Option turns into an empty set.
   */
  def pdfs: Set[File] = Option(new File(sys.props("user.home"), "PDF").listFiles).fold(Set[File]())(_.filter(_.getName.endsWith(".pdf")).toSet)

  /** The page count of a PDF, 0 while it is being written. */
  def pages(pdf: File): Int = "(?<=/Count )\\d+".r.findFirstIn(new String(Files.readAllBytes(pdf.toPath))).fold(0)(_.toInt)

  /** The PDFs before, and the replies to a long and a short HTML text and a binary message over one connection. */
  lazy val (pdfsBefore, replies) = {
    assertTrue(started)
    val before = pdfs
    // The first message repeats the paragraph 100 times so that its PDF needs more than one page.
    val sent = List(TextMessage("<h1>Invoice 42</h1>" + "<p>Item</p>" * 100), TextMessage("<p>Invoice 43</p>"), BinaryMessage(ByteString(1, 2)))
    // Source.maybe keeps the outgoing side open after the three messages so the server can still
    // reply, and take(sent.size) completes the Seq once three text replies arrive; Keep.left
    // exposes that Seq future as ._2.
    val client = Flow.fromSinkAndSourceMat(
      Flow[Message].collect { case TextMessage.Strict(t) => t }.take(sent.size).toMat(Sink.seq)(Keep.right),
      Source(sent).concat(Source.maybe[Message]))(Keep.left)
    (before, await(Http().singleWebSocketRequest(WebSocketRequest("ws://localhost:9001/html"), client)._2))
  }
}

/**
 * f_ stops the server, so g_ must run after it and the others before it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class WSPrintTest {
  import WSPrintTest._

  @Test def a_startServesThePort(): Unit = assertTrue(started)

  @Test def b_printsEachHtmlMessage(): Unit = {
    // The sorted page counts of the new PDFs must be exactly one single-page file and one longer
    // file; a count of 0 while a file is still being written fails the match, so polling
    // continues.
    assertEquals(Seq("OK: Processing HTML", "OK: Processing HTML"), replies.take(2))
    // each job waits for its own page to load: the long one prints whole
    assertTrue(eventually((pdfs -- pdfsBefore).toSeq.map(pages).sorted match { case Seq(1, n) => n > 1 case _ => false }))
  }

  @Test def c_answersOtherMessageTypesWithError(): Unit =
    // The binary message gets the third text reply because replies keep the order of the messages
    // sent.
    assertEquals("ERROR: Not supported message type", replies(2))

  @Test def d_refusesOtherRequests(): Unit = {
    assertTrue(started)
    // A complete handshake, so each refused request differs from a valid one in one respect only.
    val upgrade = List(Upgrade(List(UpgradeProtocol("websocket"))), Connection("upgrade"),
      RawHeader("Sec-WebSocket-Key", "dGhlIHNhbXBsZSBub25jZQ=="), RawHeader("Sec-WebSocket-Version", "13"))
    // No upgrade at all, a wrong path, and a foreign Origin.
    for (req <- Seq(HttpRequest(uri = "http://localhost:9001/html"), HttpRequest(uri = "http://localhost:9001/other", headers = upgrade),
      HttpRequest(uri = "http://localhost:9001/html", headers = Origin(HttpOrigin("http://example.com")) :: upgrade))) {
      val res = await(Http().singleRequest(req))
      assertEquals(StatusCodes.BadRequest, res.status)
      assertEquals("ERROR: Invalid websocket request", await(res.entity.toStrict(5.seconds)).data.utf8String)
    }
  }

  @Test def e_pageLayouts(): Unit = {
    assertTrue(started)
    val p = Printer.defaultPrinter
    val dpl = p.defaultPageLayout
    def margins(l: PageLayout) = Seq(l.leftMargin, l.rightMargin, l.topMargin, l.bottomMargin)
    val (makeZero, makeMin) = (PrintHelper.makeZeroLayout(p), PrintHelper.makeMinLayout(p))
    val (mixZero, mixMin) = (PrintHelper.mixZeroLayout(p), PrintHelper.mixMinLayout(p))
    for ((l, paper, orientation) <- Seq((makeZero, Paper.A4, PageOrientation.Portrait),
      (makeMin, Paper.A4, PageOrientation.Portrait), (mixZero, dpl.paper, dpl.pageOrientation),
      (mixMin, dpl.paper, dpl.pageOrientation))) {
      // Compares the underlying JavaFX values rather than the ScalaFX wrappers.
      assertEquals(paper.delegate, l.paper.delegate)
      assertEquals(orientation.delegate, l.pageOrientation.delegate)
    }
    for (l <- Seq(makeZero, mixZero)) assertEquals(Seq(0.0, 0, 0, 0), margins(l))
    // Each minimum margin must be strictly below the default margin on the same side.
    for (l <- Seq(makeMin, mixMin); (m, d) <- margins(l).zip(margins(dpl)))
      assertTrue(s"$m < $d", m < d)
  }

  @Test def f_trayMenuPreviewTogglesAndExitEnds(): Unit = {
    assertTrue(started)
    val menu = TrayManager.trayIcon.getPopupMenu
    def click(label: String): Unit = {
      val item = (0 until menu.getItemCount).map(menu.getItem).find(_.getLabel == label).get
      // Calls the listeners directly instead of dispatching through the AWT event queue.
      item.getActionListeners.foreach(_.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, label)))
    }
    assertTrue(eventually(WSPrint.stage.isShowing))
    click("Preview")
    assertTrue(eventually(!WSPrint.stage.isShowing))
    click("Preview")
    assertTrue(eventually(WSPrint.stage.isShowing))
    click("Exit")
    // Exit must terminate the server's actor system, after which the main thread has up to 10
    // seconds to end.
    await(WSPrint.system.whenTerminated)
    app.join(10000)
    assertFalse(app.isAlive)
  }

  @Test def g_startsWithoutATray(): Unit = {
    // once Exit has freed the port; a JVM without AWT has no system tray
    val server = new ProcessBuilder(sys.props("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp",
      sys.props("java.class.path"), "WSPrint").redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
    // The child JVM is destroyed whether or not the port comes up.
    try assertTrue(eventually(serving))
    finally server.destroy()
  }
}
