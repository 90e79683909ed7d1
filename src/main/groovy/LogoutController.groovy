/**
 * Redirects the index action to the Spring Security logout endpoint.
 */
class LogoutController {

   def index = {
      redirect(uri:'/j_spring_security_logout')
      render text: ""
   }
}
