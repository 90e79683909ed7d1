/**
 * Requestmap entity.
 */
class Requestmap {

  String url
  String configAttribute

  /**
   * Validation rejects blank values, and each url must differ from every stored row's.
   */
  static constraints = {
    url blank: false, unique: true
    configAttribute blank: false
  }

  String toString() {
    return "Requestmap : ${id}"
  }
}
