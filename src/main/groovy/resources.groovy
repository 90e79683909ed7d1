// Assigns an empty closure to beans, so it declares no beans.
beans = {
}
