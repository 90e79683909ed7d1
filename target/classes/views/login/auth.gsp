<h1>Login</h1>
<form method="post" action="/j_spring_security_check">
User <input name="j_username"> Password <input type="password" name="j_password"> <input type="submit" value="Login">
</form>
