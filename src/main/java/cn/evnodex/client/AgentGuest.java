/*
 * Relays a local game connection through a room's Agent WebSocket gateway. open validates the
 * gateway URI, connects and waits for the gateway greeting. authorize then sends the connection
 * ticket and waits for admission. Only after that does forward pump game bytes out, while onBinary
 * writes incoming frames back to the game socket. The hello and ready futures track the two
 * handshake stages, and committed marks the point after which failures go to the callback and
 * close the game socket.
 */
package cn.evnodex.client;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Guest 通过 Agent 的 WebSocket 网关转发联机字节。 */
final class AgentGuest implements WebSocket.Listener, AutoCloseable {
  private final Socket game;
  private final Consumer<Throwable> failure;
  private final CompletableFuture<Void> hello = new CompletableFuture<>();
  private final CompletableFuture<Void> ready = new CompletableFuture<>();
  private final StringBuilder text = new StringBuilder();
  private volatile WebSocket socket;
  private volatile boolean committed;
  private volatile boolean closing;

  private AgentGuest(Socket game, Consumer<Throwable> failure) {
    this.game = game;
    this.failure = failure;
  }

  static boolean available(LobbyApi.Room room) {
    return room.official() && room.secureIdentity() && room.directAddress().startsWith("wss://");
  }

  /**
   * Rejects any gateway URI other than wss on the default or 443 port, with the exact room path
   * and no user info, query or fragment. If connecting or the greeting fails, the half-built guest
   * is closed and the error is rethrown.
   */
  static AgentGuest open(LobbyApi.Room room, Socket game, Consumer<Throwable> failure) throws Exception {
    var uri = URI.create(room.directAddress());
    if (!"wss".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null
        || uri.getQuery() != null || uri.getFragment() != null
        || (uri.getPort() != -1 && uri.getPort() != 443)
        || !uri.getPath().equals("/mclink/direct/" + room.id()))
      throw new IOException("Invalid Agent gateway");
    var guest = new AgentGuest(game, failure);
    try {
      // With redirects set to NEVER the socket connects only to the validated URI. The whole
      // handshake is capped at 8 seconds on top of the 5-second connect limits.
      guest.socket = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5))
          .followRedirects(HttpClient.Redirect.NEVER).build().newWebSocketBuilder()
          .connectTimeout(Duration.ofSeconds(5)).buildAsync(uri, guest)
          .orTimeout(8, TimeUnit.SECONDS).join();
      guest.hello.get(5, TimeUnit.SECONDS);
      return guest;
    } catch (Exception error) {
      guest.close();
      throw error;
    }
  }

  void authorize(LobbyApi.Room room) throws Exception {
    var ticket = LobbyApi.connectionTicket(room);
    // committed is set before sending so that onText accepts the gateway's OK reply. It also makes
    // any later failure reach the callback and close the game socket.
    committed = true;
    socket.sendText("MCLINK-DIRECT1 " + ticket, true)
        .orTimeout(5, TimeUnit.SECONDS).join();
    ready.get(40, TimeUnit.SECONDS);
  }

  void forward() throws Exception {
    var buffer = new byte[16 * 1024];
    int count;
    // Each read becomes one binary frame of exactly count bytes, and each send may wait up to 10
    // seconds. The loop ends when the game side reaches end of stream.
    while ((count = game.getInputStream().read(buffer)) != -1)
      socket.sendBinary(ByteBuffer.wrap(Arrays.copyOf(buffer, count)), true)
          .orTimeout(10, TimeUnit.SECONDS).join();
  }

  @Override
  public void onOpen(WebSocket ws) {
    socket = ws;
    // Messages are pulled one at a time, and each callback requests the next one.
    ws.request(1);
  }

  @Override
  public CompletionStage<?> onText(WebSocket ws, CharSequence value, boolean last) {
    // Text can arrive in fragments, so parts accumulate until last. More than 128 characters fails
    // the connection and returns without requesting more messages.
    text.append(value);
    if (text.length() > 128) {
      failed(new IOException("Invalid gateway control"));
      return CompletableFuture.completedFuture(null);
    }
    if (last) {
      var message = text.toString();
      text.setLength(0);
      // The greeting is valid only before authorize and OK only after it. Any other message, or
      // either one out of order, fails the connection.
      if (message.equals("MCLINK-GATEWAY1") && !committed) hello.complete(null);
      else if (message.equals("OK") && committed) ready.complete(null);
      else failed(new IOException("Gateway admission failed"));
    }
    ws.request(1);
    return CompletableFuture.completedFuture(null);
  }

  @Override
  public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
    try {
      // Game data is rejected until admission has completed successfully, and frames over 64 KiB
      // are rejected.
      if (!ready.isDone() || ready.isCompletedExceptionally() || data.remaining() > 64 * 1024)
        throw new IOException("Invalid gateway game frame");
      var bytes = new byte[data.remaining()];
      data.get(bytes);
      game.getOutputStream().write(bytes);
    } catch (IOException error) {
      failed(error);
    }
    ws.request(1);
    return CompletableFuture.completedFuture(null);
  }

  private void failed(Throwable error) {
    // Completing an already finished future has no effect, so only a handshake stage still pending
    // sees this error.
    hello.completeExceptionally(error);
    ready.completeExceptionally(error);
    if (committed && !closing) {
      failure.accept(error);
      try {
        game.close();
      } catch (IOException ignored) {
      }
    }
    if (socket != null) socket.abort();
  }

  @Override
  public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
    failed(new IOException("Agent gateway closed"));
    return CompletableFuture.completedFuture(null);
  }

  @Override
  public void onError(WebSocket ws, Throwable error) {
    failed(error);
  }

  @Override
  public void close() {
    // Setting closing first keeps the callbacks triggered by the abort from reporting a failure or
    // closing the game socket.
    closing = true;
    if (socket != null) socket.abort();
  }
}
