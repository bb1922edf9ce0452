/*
 * Runs a desktop window holding one WebView next to a websocket server on localhost:9001, and
 * prints each HTML text message sent to /html on the default printer. The synchronous handler
 * upgrades only GET /html requests that pass the origin check and answers any other request with
 * 400. Flows.htmlFlow replies at once and queues the print, so each page loads only after the page
 * before it has printed. All WebView work runs on the JavaFX thread through Platform.runLater, and
 * reallyExit closes the server, the tray and the window together.
 */
import akka.NotUsed
import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.HttpMethods._
import akka.http.scaladsl.model._
import akka.http.scaladsl.model.ws.{Message, TextMessage, UpgradeToWebSocket}
import akka.stream.ActorMaterializer
import akka.stream.scaladsl.Flow
import javafx.beans.value.{ChangeListener, ObservableValue}
import javafx.concurrent.Worker

import scala.concurrent.{Await, Future, Promise}
import scala.concurrent.duration._
import scala.language.postfixOps
import scalafx.application.{JFXApp, Platform}
import scalafx.print.PrinterJob
import scalafx.scene.Scene
import scalafx.scene.web.WebView

object WSPrint extends JFXApp {
  // The JavaFX runtime stays up after the window closes, so the app keeps running in the tray
  // until reallyExit calls Platform.exit.
  Platform.implicitExit = false

  val webView = new WebView()

  stage = new JFXApp.PrimaryStage {
    width = 400
    height = 600
    title = "WSPrinter at ws://localhost:9001/html"
    scene = new Scene {
      root = webView
    }
  }

  def reallyExit(msg: String): Unit = {
    println(msg)
    system.shutdown()
    TrayManager.unapplySystemTray
    stage.close()
    Platform.exit()
  }
  TrayManager.applySystemTray(stage, reallyExit)

  implicit val system = ActorSystem("websockets")
  implicit val fm = ActorMaterializer()

  /** Browsers send the page's Origin: only pages of this machine, or of -Dwsprint.origins, may print. */
  val trustedOrigins = sys.props.getOrElse("wsprint.origins", "").split(",").toSet
  def trusted(req: HttpRequest): Boolean = req.header[headers.Origin].forall(_.origins.exists(o =>
    Set("localhost", "127.0.0.1").contains(o.host.host.address) || trustedOrigins(o.toString)))

  val binding: Future[Http.ServerBinding] = Http().bindAndHandleSync(
    {
      case WSRequest(req @ HttpRequest(GET, uri, _, _, _)) if Uri.Path.unapply(uri).contains("/html") && trusted(req) =>
        handleWith(req, Flows.htmlFlow)
      case req: HttpRequest =>
        HttpResponse(StatusCodes.BadRequest, entity = HttpEntity("ERROR: Invalid websocket request"))
    },
    interface = "localhost", port = 9001)
  try {
    // If binding takes longer than a second, the actor system shuts down but the window stays
    // open.
    Await.result(binding, 1 second)
    println(stage.title.value)
  } catch {
    case te: java.util.concurrent.TimeoutException =>
      println("WebSocketPrinter took to long to startup, shutting down")
      system.shutdown()
  }

  def handleWith(req: HttpRequest, flow: Flow[Message, Message, NotUsed]) = {
    // The get throws if the upgrade header is absent.
    req.header[UpgradeToWebSocket].get.handleMessages(flow)
  }

}

object Flows {
  /** Completed when the page before has printed: the pages take turns in the one WebView. */
  private var printed: Future[Unit] = Future.successful(())

  def htmlFlow: Flow[Message, Message, NotUsed] = {
    Flow[Message].map {
      case TextMessage.Strict(txt) =>
        // use HTML text message
        val html = txt.dropWhile(c => " \t\r\n".contains(c))
        val done = Promise[Unit]()
        // The swap runs under the lock, so each message waits on the one before it, and pages
        // print in the order they arrive.
        val turn = synchronized { val before = printed; printed = done.future; before }
        turn.onComplete(_ => Platform.runLater {
          // print once the page has loaded; loadContent returns before it has
          val loading = WSPrint.webView.engine.getLoadWorker.stateProperty
          loading.addListener(new ChangeListener[Worker.State] {
            def changed(o: ObservableValue[_ <: Worker.State], was: Worker.State, state: Worker.State): Unit =
              // The finally block completes this page's turn even if printing throws, so the
              // queued pages are not held up.
              if (state == Worker.State.SUCCEEDED) try {
                loading.removeListener(this)
                val p = scalafx.print.Printer.defaultPrinter
                println(p)
                val l = PrintHelper.mixZeroLayout(p)
                println(l)
                val job = PrinterJob.createPrinterJob(p)
                if (job == null) {
                  println("ERROR: Can not open job on default printer")
                } else {
                  println("JOB created")
                  println(job.jobSettings)
                  job.jobSettings.pageLayout = l
                  println(job.jobSettings)
                  WSPrint.webView.engine.print(job)
                  job.endJob
                }
              } finally done.success(())
          })
          WSPrint.webView.engine.loadContent(html)
        })(WSPrint.system.dispatcher)
        // The reply goes out before printing has even started.
        TextMessage.Strict("OK: Processing HTML")
      case _ =>
        TextMessage.Strict("ERROR: Not supported message type")
    }
  }
}
