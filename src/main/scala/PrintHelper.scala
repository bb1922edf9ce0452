import scalafx.print.{PageLayout, PageOrientation, Paper, Printer}

object PrintHelper {

  def makeZeroLayout(p: Printer): PageLayout = p.createPageLayout(Paper.A4, PageOrientation.Portrait, 0, 0, 0, 0)

  /* Trying to Mix default layout orientation with zero margins */
  def mixZeroLayout(p: Printer): PageLayout = {
    val dpl = p.defaultPageLayout
    p.createPageLayout(dpl.paper, dpl.pageOrientation, 0, 0, 0, 0)
  }

  /* Minimal or 0 margin type flag depends on printed does printer understand it */
  def makeMinLayout(p: Printer): PageLayout = p.createPageLayout(Paper.A4, PageOrientation.Portrait,
    Printer.MarginType.HardwareMinimum)

  def mixMinLayout(p: Printer) = {
    val dpl = p.defaultPageLayout
    p.createPageLayout(dpl.paper, dpl.pageOrientation, Printer.MarginType.HardwareMinimum)
  }
}
