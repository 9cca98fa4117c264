package app.mail;

import java.io.File;

import javax.activation.DataSource;

public final class StreamDataSource implements DataSource {

  /**
   * Risorsa dati temporanea su disco
   */
  private File tempFile;
  /**
   * Risorsa dati temporanea in memoria
   */
  private byte[] data;
  /**
   * Tipo MIME
   */
  private String type;
  /**
   * Nome della sorgente dati
   */
  private String name = "application-data";

  /**
   * 
   * @param is
   * @param mimeType
   */
  public StreamDataSource(final java.io.InputStream is, final java.lang.String mimeType) throws java.io.IOException {
    // available() only estimates how many bytes can be read without blocking, so it alone chooses
    // disk or memory. Either way the stream is read to the end and closed.
    type = mimeType;
    
    /*
     * Se l'allegato e' maggiore di 10Kb utilizza un file temporaneo
     * altrimenti crea un buffer con i dati
     */
    if (is.available() > 10 * 1024) {
      /*
       * Dati associati ad un file temporaneo
       */
      java.io.File ofile = java.io.File.createTempFile("datasource", ".dat");
      // Deletion at JVM exit is a fallback. finalize deletes the file earlier, once this source is
      // collected.
      ofile.deleteOnExit();
      java.io.OutputStream os = new java.io.FileOutputStream(ofile);
      try {
        for (int a; (a = is.read()) != -1; )
          os.write(a);
      }
      finally {
        // The input is closed even when copying fails.
        is.close();
        os.close();
      }
      tempFile = ofile;
    }
    else {
      /*
       * Dati su un buffer in memoria
       */
      java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream(10 * 1024);
      for (int a; (a = is.read()) != -1; )
        baos.write(a);
      is.close();
      data = baos.toByteArray();
    }
  }

  /**
   * Costruttore
   */
  public StreamDataSource(final byte [] stream, final java.lang.String mimeType) {
    // The array is kept by reference, not copied, so later changes to it show in the content.
    data = stream;
    type = mimeType;
  }

  /**
   * 
   * @return
   * @throws IOException
   */
  public final java.io.InputStream getInputStream() throws java.io.IOException {
    // Each call opens a new stream, so the content can be read more than once.
    if (tempFile != null)
      return new java.io.FileInputStream(tempFile);
    else if (data != null)
      return new java.io.ByteArrayInputStream(data);
    else
      throw new java.io.IOException("No content available!");
  }

  /**
   * Non supportato
   * @return
   */
  public final java.io.OutputStream getOutputStream() {
    throw new RuntimeException("getOutputStream() not supported.");
  }

  public final java.lang.String getContentType() {
    return type;
  }

  public final java.lang.String getName() {
    // Always "application-data". The file name a reader sees is set on the body part instead.
    return name;
  }

  @Override
  protected final void finalize() throws Throwable {
    // il file temporaneo non serve piu' quando la sorgente dati non e' piu' in uso
    if (tempFile != null)
      tempFile.delete();
    super.finalize();
  }

}
