import akka.NotUsed
import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.HttpMethods._
import akka.http.scaladsl.model._
import akka.http.scaladsl.model.ws.{Message, TextMessage, UpgradeToWebSocket}
import akka.stream.ActorMaterializer
import akka.stream.scaladsl.Flow

import scala.concurrent.{Await, Future}
import scala.concurrent.duration._
import scala.language.postfixOps
import scalafx.application.{JFXApp, Platform}
import scalafx.print.PrinterJob
import scalafx.scene.Scene
import scalafx.scene.web.WebView

object WSPrint extends JFXApp {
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

  val binding: Future[Http.ServerBinding] = Http().bindAndHandleSync(
    {
      case WSRequest(req @ HttpRequest(GET, uri, _, _, _)) if Uri.Path.unapply(uri).contains("/html") =>
        handleWith(req, Flows.htmlFlow)
      case req: HttpRequest =>
        HttpResponse(400, entity = HttpEntity("ERROR: Invalid websocket request"))
    },
    interface = "localhost", port = 9001)
  try {
    Await.result(binding, 1 second)
    println(stage.title.value.toString)
  } catch {
    case te: java.util.concurrent.TimeoutException =>
      println("WebSocketPrinter took to long to startup, shutting down")
      system.shutdown()
  }

  def handleWith(req: HttpRequest, flow: Flow[Message, Message, NotUsed]) = {
    req.header[UpgradeToWebSocket].get.handleMessages(flow)
  }

}

object Flows {
  def htmlFlow: Flow[Message, Message, NotUsed] = {
    Flow[Message].map {
      case TextMessage.Strict(txt) =>
        // use HTML text message
        txt.dropWhile(c => " \t\r\n".contains(c))
        Platform.runLater {
          WSPrint.webView.engine.loadContent(txt)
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
        }
        TextMessage.Strict("OK: Processing HTML")
      case _ =>
        TextMessage.Strict("ERROR: Not supported message type")
    }
  }
}
