package JalraTor;

/**
 * Интерфейс для записи байтовых данных.
 */
public interface ByteArrayWriter {
  /**
   * Пишет входные данные.
   *
   * @param data байты, предназначенные для записи.
   */
  void write(byte[] data, int off, int len);
}
