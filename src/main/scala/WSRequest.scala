/*
 * Extractor that matches only HTTP requests carrying a WebSocket upgrade header, yielding the
 * request itself for pattern matching.
 */
import akka.http.scaladsl.model.HttpRequest
import akka.http.scaladsl.model.ws.UpgradeToWebSocket

object WSRequest {
  def unapply(req: HttpRequest): Option[HttpRequest] = {
    if(!req.header[UpgradeToWebSocket].isEmpty)
      req.header[UpgradeToWebSocket] match {
        case Some(upgrade) => Some(req)
        case None => Option.empty[HttpRequest]
      }
    else Option.empty[HttpRequest]
  }
}
