package bd.dataaccess.http

import java.time.Duration

/**
 * The one configuration both underlying JDK HTTP clients are built from: the session client given to
 * `HttpClient.login` and the REST client given to `RemoteKb`. Subclass it to change the settings.
 */
class SharedConfig {
  protected def connectTimeout: Duration = Duration.ofSeconds(30)

  @throws(classOf[java.io.IOException])
  def createClients(): (java.net.http.HttpClient, java.net.http.HttpClient) = (build(), build())

  private def build(): java.net.http.HttpClient =
    java.net.http.HttpClient.newBuilder()
      .version(java.net.http.HttpClient.Version.HTTP_1_1)
      .connectTimeout(connectTimeout)
      .build()
}
