/*
 * Chains XML processors so that each one's output becomes the next one's input, and the last one's
 * output is gathered in the output buffer. Processors are added in order and get their position as
 * status code. They report back through onMessage and onProgress with that position as sender,
 * which the pipe uses to route text onward. Input enters at the first processor through feedInput
 * or setInitialData, and logPipe dumps each processor's captured input when a logger is set.
 */
package JalraTor;

import java.util.Vector;

class TransformPipe extends DigestAlgorithmUtil implements ExecutionListener {
    protected Vector processors;
    protected TextBuffer output;
    
    /**
     * Both collections are created before reset runs, because reset clears them.
     */
    TransformPipe() {
        this.processors = new Vector();
        this.output = new TextBuffer();
        this.reset();
    }
    
    public int getProcessorCount() {
        return this.processors.size();
    }
    
    public void addProcessor(String algorithm, int sizeUpperLimit) {
        final XmlStreamWriter processor = new XmlStreamWriter(null, new Object());
        this.processors.add(processor);
        final XmlStreamWriter newProcessor = (XmlStreamWriter)this.processors.get(this.processors.size() - 1);
        newProcessor.setListener(this);
        newProcessor.setLogger(this.getLogger());
        // The status code is the processor's index, which comes back as the sender in onMessage
        // and onProgress.
        newProcessor.setStatusCode(this.processors.size() - 1);
        newProcessor.setFinished(false);
        newProcessor.setSizeLimit(sizeUpperLimit);
        newProcessor.setAlgorithm(algorithm);
        // Tracing is turned on only when a logger was attached.
        if (newProcessor.getLogger() != null) {
            newProcessor.setTracing(true);
        }
    }
    
    /**
     * Same as the full overload, with omitOwnerDocument set to false.
     */
    public void addXmlTransform(String algorithm, String prefixList, boolean isPrefixList, boolean onlySubtree, String defaultNamespace) {
        this.addXmlTransform(algorithm, prefixList, isPrefixList, onlySubtree, defaultNamespace, false);
    }
    
    public void addXmlTransform(String algorithm, String prefixList, boolean isPrefixList, boolean onlySubtree, String defaultNamespace, boolean omitOwnerDocument) {
        final XmlTransformer processor = new XmlTransformer(this, new Object());
        this.processors.add(processor);
        final XmlTransformer newProcessor = (XmlTransformer)this.processors.get(this.processors.size() - 1);
        newProcessor.setListener(this);
        newProcessor.setLogger(this.getLogger());
        newProcessor.setStatusCode(this.processors.size() - 1);
        newProcessor.setFinished(false);
        newProcessor.setPrefixList(prefixList);
        // algorithmCode turns the name into a numeric code and throws ProtocolException for names
        // it does not know.
        newProcessor.setCanonicalizationMethod(this.algorithmCode(algorithm));
        newProcessor.setUsePrefixList(isPrefixList);
        newProcessor.setOnlySubtree(onlySubtree);
        newProcessor.setDefaultNamespace(defaultNamespace);
        newProcessor.setOmitOwnerDocument(omitOwnerDocument);
        if (newProcessor.getLogger() != null) {
            newProcessor.setTracing(true);
        }
    }
    
    @Override
    public void reset() {
        this.processors.clear();
        this.output.clear();
    }
    
    public void feedInput(String input, boolean lastPart) {
        // With no processors, the input goes nowhere, but a last part still triggers logging.
        if (this.processors.size() > 0) {
            ((XmlStreamWriter)this.processors.get(0)).writeChunk(input, lastPart);
        }
        if (lastPart) {
            this.logPipe();
        }
    }
    
    public void setInitialData(String initialData) {
        // Earlier output is cleared so the result holds only what this data produces.
        this.output.clear();
        if (this.processors.size() > 0) {
            final XmlStreamWriter initialProcessor = (XmlStreamWriter)this.processors.get(0);
            initialProcessor.addPendingChunk(initialData);
            initialProcessor.flushPending();
        }
        this.logPipe();
    }
    
    public String getOutput() {
        return this.output.getText();
    }
    
    @Override
    public void onMessage(int sender, String message) {
        // Routes by position. With three processors, sender 0 feeds processor 1, sender 1 feeds
        // processor 2, and sender 2 appends to the output.
        if (sender < this.getProcessorCount() - 1) {
            ((XmlStreamWriter)this.processors.get(sender + 1)).writeChunk(message, false);
        }
        else {
            this.output.append(message);
        }
    }
    
    @Override
    public void onProgress(int sender) {
        // Passes an empty final chunk to the next processor, marking its input as complete; the
        // last processor needs nothing further.
        if (sender < this.getProcessorCount() - 1) {
            ((XmlStreamWriter)this.processors.get(sender + 1)).writeChunk("", true);
        }
    }
    
    /**
     * Maps a canonicalization name to its numeric code, for example "EXC_C14N" to 2. Any other
     * name raises ProtocolException 602 with the name in the message.
     */
    private int algorithmCode(String algorithm) {
        int result = -1;
        final TextBuffer algorithmName = new TextBuffer();
        algorithmName.setText(algorithm);
        if (algorithmName.equalsText("EXC_C14N")) {
            result = 2;
        }
        else if (algorithmName.equalsText("EXC_C14N_COMMENTS")) {
            result = 3;
        }
        else if (algorithmName.equalsText("C14N")) {
            result = 0;
        }
        else if (algorithmName.equalsText("C14N_COMMENTS")) {
            result = 1;
        }
        else if (algorithmName.equalsText("C14N11")) {
            result = 4;
        }
        else if (algorithmName.equalsText("C14N11_COMMENTS")) {
            result = 5;
        }
        else {
            final TextBuffer message = new TextBuffer();
            message.setText("The transform method '{0}' is not supported.");
            message.replace("{0}", algorithm);
            throw new ProtocolException(602, message.getText());
        }
        return result;
    }
    
    protected void logPipe() {
        if (this.getLogger() == null) {
            return;
        }
        this.log(this.format("The pipe contains {0} XML processors.", this.processors.size()));
        for (int i = 0; i < this.processors.size(); ++i) {
            final XmlStreamWriter cur = (XmlStreamWriter)this.processors.get(i);
            this.log(this.format("Input for processor {0}:", i));
            this.log(cur.getLoggedInput());
            // Clears each processor's captured input after logging it, so the next dump shows only
            // new input.
            cur.setLoggedInput("");
        }
        this.log("Output for the last processor:");
        this.log(this.output.getText());
    }
}
