/**
 * Grails tag library whose two tags each write an img element to the page, pointing at the
 * application's /chart URL with 3D pie chart query parameters; each tag writes nothing unless its
 * required attributes are present.
 */
class ChartTagLib {

  def memoryChart = { attrs ->
    //various kinds of memory usages
    if(attrs['perc']){
      def percentageGuest = new Double(attrs['perc'])
      // The host gets the remainder, so perc 30 gives the data string 70.0,30.0, with the host
      // slice first.
      def percentageHost = 100 - percentageGuest

      out << "<img border=\"1\" src=\"${request.contextPath}/chart?cht=p3&chd=t:${percentageHost},${percentageGuest}&chs=${attrs['width']?.encodeAsHTML()}x${attrs['height']?.encodeAsHTML()}&chl=Host|${attrs['virtMachineName']?.encodeAsHTML()}\" />"

    }  
  }

  /**
   * Percs and machines are inserted as given, so callers pass ready-made comma and bar separated
   * lists.
   */
  def hostMachineChart = { attrs ->
    if( attrs['percs'] && attrs['machines'] ){
      // 3D pie chart of the given percentages, one slice per machine
      out << "<img border=\"1\" src=\"${request.contextPath}/chart?cht=p3&chs=${attrs['width']?.encodeAsHTML()}x${attrs['height']?.encodeAsHTML()}&chd=t:${attrs['percs'].encodeAsHTML()}&chl=${attrs['machines'].encodeAsHTML()}&chco=0000ff\" />"
    }

  }

}
