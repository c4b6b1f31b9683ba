/*
 * Declares the four SAX-style callbacks a feed handler receives, with the same signatures as
 * ContentHandler's methods for document start, element start and end, and text.
 */
package com.dorterix.nanopage.feed;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 定义parser针对可能的feed的标签的解析接口
 *
 */
public interface IFeedHandler {
    void startDocument() throws SAXException;
    void endElement(String uri, String localName, String name) throws SAXException;
    void characters(char ch[], int start, int length) throws SAXException;
    void startElement(String uri, String localName, String name, Attributes atts) throws SAXException;
}
