/*
 * Puts an icon with a two-item popup menu into the desktop system tray when the platform has one,
 * and removes it again. The tray, the icon size and the scaled image are all computed once, when
 * the object is first used. applySystemTray builds the menu from a stage and an exit callback,
 * then adds the icon; unapplySystemTray takes it off. Menu clicks arrive on the AWT event thread
 * and pass their work to the JavaFX thread through Platform.runLater.
 */
import java.awt._
import java.awt.event.{ActionEvent, ActionListener}

import javax.imageio.ImageIO
import scalafx.application.Platform
import scalafx.stage.Stage

object TrayManager {

  val tray: Option[SystemTray] = if (SystemTray.isSupported) Some(SystemTray.getSystemTray) else None

  val iconSize: Dimension = tray match {
    case Some(systray) => systray.getTrayIconSize
    // Without a tray, a 16x16 size is used so the image can still be scaled.
    case None => new Dimension(16, 16)
  }

  val img = "bulb.gif"

  /**
   * The relative path resolves against the working directory, and an unreadable file makes the
   * object's initialisation fail.
   */
  val trayImageScaled: Image = ImageIO.read(new java.io.File(img))
    .getScaledInstance(iconSize.width, iconSize.height, Image.SCALE_SMOOTH)

  // Made only where there is a tray: elsewhere its constructor throws.
  lazy val trayIcon = new TrayIcon(trayImageScaled, "WebSocketPrint")

  def applySystemTray: (Stage, (String) => Unit) => Unit = (stage, onExit) => {
    tray match {
      case Some(systray) => {
        trayIcon.setPopupMenu(buildPopupMenu(stage, onExit))
        systray.add(trayIcon)
      }
      case None => println("Can't apply SysTray")
    }
  }

  def unapplySystemTray = {
    tray match {
      case Some(systray) => systray.remove(trayIcon)
      case None => println("Can't unapply SysTray")
    }
  }

  private def actionListener(action: => Unit) = new ActionListener {
    // The by-name action is evaluated again on every click.
    def actionPerformed(ae: ActionEvent): Unit = action
  }

  private def buildPopupMenu(stage: Stage, onExit: (String) => Unit): PopupMenu = {
    val popup = new PopupMenu()
    val itemOpen = new MenuItem("Preview")
    itemOpen.addActionListener(actionListener {
      Platform.runLater(if (stage.isShowing) stage.hide else stage.show)
    })
    popup.add(itemOpen)
    val itemExit = new MenuItem("Exit")
    itemExit.addActionListener(actionListener {
      Platform.runLater(onExit("Exiting..."))
    })
    popup.add(itemExit)
    popup
  }

}
