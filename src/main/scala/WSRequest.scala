import akka.http.scaladsl.model.HttpRequest
import akka.http.scaladsl.model.ws.UpgradeToWebsocket

object WSRequest {
  /**
   * Extractor matching only WebSocket upgrade requests; yields the request unchanged.
   */
  def unapply(req: HttpRequest): Option[HttpRequest] = {
    if(!req.header[UpgradeToWebsocket].isEmpty)
      req.header[UpgradeToWebsocket] match {
        case Some(upgrade) => Some(req)
        case None => Option.empty[HttpRequest]
      }
    else Option.empty[HttpRequest]
  }
}
