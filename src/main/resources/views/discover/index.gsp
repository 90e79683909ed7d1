<h1>Discover machines</h1>
<form action="/discover/search"><input type="submit" value="Search"></form>
